/*
 * Tutorial levels, each tied to a SolveStep technique and a name string. Entries are looked up by
 * their numeric value or by an offset alternative.
 */
package app.sudoku

import com.talderix.easysudokupro.R

enum class GameLevel(val value: Int, val technique: SolveStep, val nameResId: Int) {
    HOW_TO_PLAY(
        0,
        SolveStep.A_m1,
        R.string.app_game_level_ordinal_id0
    ),

    CRBE(1, SolveStep.A_00, R.string.app_game_level_ordinal_id1),
    NUMLOCK(2, SolveStep.A_1, R.string.app_game_level_ordinal_id2),
    MARKER_MODE_1(3, SolveStep.A_1, R.string.app_game_level_ordinal_id3),
    NAKED_SINGLE(4, SolveStep.B_1, R.string.app_game_level_ordinal_id4),
    AUTO_PENCILMARK(5, SolveStep.B_2, R.string.app_game_level_ordinal_id5),
    HIDDEN_SINGLE(6, SolveStep.C_1, R.string.app_game_level_ordinal_id6),
    MARKER_MODE_2(7, SolveStep.C_2, R.string.app_game_level_ordinal_id7),
    NAKED_PAIR(8, SolveStep.D_1, R.string.app_game_level_ordinal_id8),
    HIDDEN_PAIR(9, SolveStep.E_1, R.string.app_game_level_ordinal_id9),
    CCM(10, SolveStep.F_1, R.string.app_game_level_ordinal_id10),
    NAKED_TRIPLE(11, SolveStep.G_1, R.string.app_game_level_ordinal_id11),
    NAKED_TRIPLE_2(12, SolveStep.I_1, R.string.app_game_level_ordinal_id12),
    HIDDEN_TRIPLE(13, SolveStep.H_1, R.string.app_game_level_ordinal_id13),
    QUAD(14, SolveStep.J_1, R.string.app_game_level_ordinal_id14),
    X_WING(15, SolveStep.K_1, R.string.app_game_level_ordinal_id15),
    SWORD_FISH(16, SolveStep.L_1, R.string.app_game_level_ordinal_id16),
    XY_WING(17, SolveStep.M_1, R.string.app_game_level_ordinal_id17),
    XY_WING_2(18, SolveStep.N_1, R.string.app_game_level_ordinal_id18),
    JELLY_FISH(19, SolveStep.O_1, R.string.app_game_level_ordinal_id19);

    /**
     * Alternative id offset by -1000, so NAKED_PAIR (value 8) also matches -992 in findByValue.
     */
    val altValue = value - 1000

    companion object {

        /**
         * Linear scan in declaration order that returns the first entry whose value or altValue
         * equals the argument, or null when none matches.
         */
        fun findByValue(value: Int): GameLevel? {
            for (technique in values()) {
                if (value == technique.value || value == technique.altValue) {
                    return technique
                }
            }
            return null
        }

        /**
         * This array is shared, so writing into it changes what every caller sees.
         */
        val all = GameLevel.values()
    }
}
