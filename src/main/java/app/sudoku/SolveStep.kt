/*
 * Ordered solving steps, each with an index, an advanced flag and the TechniqueSolver result it
 * corresponds to. GameLevel refers to these entries to name each level's technique.
 */
package app.sudoku

import app.solver.TechniqueSolver

enum class SolveStep(val index: Int, val advanced: Boolean, val technique: TechniqueSolver.Result) {
    /**
     * The only step with a negative index, -1, and several steps share a result; for example, A_00
     * to A_3 all map to CRBE.
     */
    A_m1(-1, false, TechniqueSolver.Result.FILL_LAST_ONE),
    A_00(0, false, TechniqueSolver.Result.CRBE),
    A_1(1, false, TechniqueSolver.Result.CRBE),
    A_2(2, false, TechniqueSolver.Result.CRBE),
    A_3(3, false, TechniqueSolver.Result.CRBE),
    /**
     * From this step on, every entry is marked advanced, and the entries before it are not.
     */
    B_1(4, true, TechniqueSolver.Result.NAKED_SINGLE),
    B_2(5, true, TechniqueSolver.Result.NAKED_SINGLE),
    C_1(6, true, TechniqueSolver.Result.HIDDEN_SINGLE),
    C_2(7, true, TechniqueSolver.Result.HIDDEN_SINGLE),
    D_1(8, true, TechniqueSolver.Result.NAKED_PAIR),
    E_1(9, true, TechniqueSolver.Result.HIDDEN_PAIR),
    F_1(10, true, TechniqueSolver.Result.CCM),
    G_1(11, true, TechniqueSolver.Result.NAKED_TRIPLE),
    H_1(12, true, TechniqueSolver.Result.HIDDEN_TRIPLE),
    I_1(13, true, TechniqueSolver.Result.NAKED_QUAD),
    J_1(14, true, TechniqueSolver.Result.HIDDEN_QUAD),
    K_1(15, true, TechniqueSolver.Result.X_WING),
    L_1(16, true, TechniqueSolver.Result.SWORD_FISH),
    M_1(17, true, TechniqueSolver.Result.XY_WING),
    N_1(18, true, TechniqueSolver.Result.XY_WING),
    O_1(19, true, TechniqueSolver.Result.JERRY_FISH),
    P_1(20, true, TechniqueSolver.Result.UNEXPECTED),
    Z(21, true, TechniqueSolver.Result.UNEXPECTED)
}
