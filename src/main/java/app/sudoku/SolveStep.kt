package app.sudoku

import app.tutorial.TutorialCatalog

enum class SolveStep(val index: Int, val advanced: Boolean, val technique: TutorialCatalog.TutorialTopic) {
    /**
     * index starts at -1, so it is not the ordinal: A_m1 has ordinal 0 but index -1.
     */
    A_m1(-1, false, TutorialCatalog.TutorialTopic.FILL_LAST_ONE),
    A_00(0, false, TutorialCatalog.TutorialTopic.CRBE),
    A_1(1, false, TutorialCatalog.TutorialTopic.CRBE),
    A_2(2, false, TutorialCatalog.TutorialTopic.CRBE),
    A_3(3, false, TutorialCatalog.TutorialTopic.CRBE),
    /**
     * advanced is false only for the A_ steps.
     */
    B_1(4, true, TutorialCatalog.TutorialTopic.NAKED_SINGLE),
    B_2(5, true, TutorialCatalog.TutorialTopic.NAKED_SINGLE),
    C_1(6, true, TutorialCatalog.TutorialTopic.HIDDEN_SINGLE),
    C_2(7, true, TutorialCatalog.TutorialTopic.HIDDEN_SINGLE),
    D_1(8, true, TutorialCatalog.TutorialTopic.NAKED_PAIR),
    E_1(9, true, TutorialCatalog.TutorialTopic.HIDDEN_PAIR),
    F_1(10, true, TutorialCatalog.TutorialTopic.CCM),
    G_1(11, true, TutorialCatalog.TutorialTopic.NAKED_TRIPLE),
    H_1(12, true, TutorialCatalog.TutorialTopic.HIDDEN_TRIPLE),
    I_1(13, true, TutorialCatalog.TutorialTopic.NAKED_QUAD),
    J_1(14, true, TutorialCatalog.TutorialTopic.HIDDEN_QUAD),
    K_1(15, true, TutorialCatalog.TutorialTopic.X_WING),
    L_1(16, true, TutorialCatalog.TutorialTopic.SWORD_FISH),
    /**
     * Several steps share one tutorial topic, so a topic does not map back to a single step.
     */
    M_1(17, true, TutorialCatalog.TutorialTopic.XY_WING),
    N_1(18, true, TutorialCatalog.TutorialTopic.XY_WING),
    O_1(19, true, TutorialCatalog.TutorialTopic.JERRY_FISH),
    P_1(20, true, TutorialCatalog.TutorialTopic.UNEXPECTED),
    Z(21, true, TutorialCatalog.TutorialTopic.UNEXPECTED)
}
