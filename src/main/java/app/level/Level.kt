/*
 * Defines the fixed set of game levels. Each level pairs a number and a GameLevel kind with a
 * start and end SolveStep, a limit, a title string and a playable flag. Screens take
 * PLAYABLE_LEVELS for the selectable list and use byLevelNo to turn a stored number back into an
 * entry. label and toString turn an entry into display text.
 */
package app.level

import android.content.Context
import app.sudoku.GameLevel
import app.sudoku.GameLevel.*
import app.sudoku.SolveStep
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.App

/**
 * isPlayable is private, so code outside the enum sees it only through PLAYABLE_LEVELS.
 */
enum class Level(val levelNo: Int, val kind: GameLevel, val startBoard: SolveStep, val endBoard: SolveStep, val limit: Int, val titleRes: Int, private val isPlayable: Boolean) {
    /**
     * DAILY and HOUSE_AD sit outside the numbered range (-1 and 16) and are not playable, so
     * PLAYABLE_LEVELS leaves them out.
     */
    DAILY    (-1, HOW_TO_PLAY, SolveStep.A_1,    SolveStep.A_3, 3,     R.string.app_game_level_ordinal_id1, false),
    TUTORIAL (0, HOW_TO_PLAY, SolveStep.A_m1,   SolveStep.O_1, 20,    R.string.app_game_level_ordinal_id0, true),
    L01      (1, CRBE,        SolveStep.A_1,    SolveStep.A_1, 7000,  R.string.app_crbe1,                  true),
    L02      (2, CRBE,        SolveStep.A_2,    SolveStep.A_2, 7000,  R.string.app_crbe2,                  true),
    L03      (3, CRBE,        SolveStep.A_3,    SolveStep.A_3, 7000,  R.string.app_crbe3,                  true),
    L04      (4, NAKED_SINGLE,SolveStep.B_1,    SolveStep.B_2, 7000,  R.string.app_game_level_ordinal_id4, true),
    L05      (5, HIDDEN_SINGLE,SolveStep.C_1,   SolveStep.C_2, 7000,  R.string.app_game_level_ordinal_id6, true),
    L06      (6, NAKED_PAIR,  SolveStep.D_1,    SolveStep.D_1, 7000,  R.string.app_game_level_ordinal_id8, true),
    L07      (7, HIDDEN_PAIR, SolveStep.E_1,    SolveStep.E_1, 7000,  R.string.app_game_level_ordinal_id9, true),
    L08      (8, CCM,         SolveStep.F_1,    SolveStep.F_1, 7000,  R.string.app_game_level_ordinal_id10,true),
    L09      (9, NAKED_TRIPLE, SolveStep.G_1,    SolveStep.G_1, 7000,  R.string.app_game_level_ordinal_id11,true),
    L10      (10, HIDDEN_TRIPLE, SolveStep.H_1,    SolveStep.H_1, 7000,  R.string.app_game_level_ordinal_id13,true),
    L11      (11, QUAD,         SolveStep.I_1,    SolveStep.J_1, 7000,  R.string.app_game_level_ordinal_id14,true),
    L12      (12, X_WING,       SolveStep.K_1,    SolveStep.K_1, 7000,  R.string.app_game_level_ordinal_id15,true),
    L13      (13, SWORD_FISH,   SolveStep.L_1,    SolveStep.L_1, 7000,  R.string.app_game_level_ordinal_id16,true),
    L14      (14, XY_WING,      SolveStep.M_1,    SolveStep.N_1, 7000,  R.string.app_game_level_ordinal_id17,true),
    L15      (15, JELLY_FISH,   SolveStep.O_1,    SolveStep.O_1, 7000,  R.string.app_game_level_ordinal_id19,true),
    HOUSE_AD (16, HOW_TO_PLAY,  SolveStep.A_00,   SolveStep.A_00, 1,     R.string.app_more_games, false),
    ;

    fun label(context: Context): String {
        // DAILY and the numbered levels share the app_level_no format filled with levelNo, so
        // DAILY is formatted with -1; only TUTORIAL and HOUSE_AD get fixed strings.
        return when (this) {
            DAILY -> context.getString(R.string.app_level_no, levelNo)
            TUTORIAL -> context.getString(R.string.app_tutorial)
            HOUSE_AD -> context.getString(R.string.app_more_games)
            else -> context.getString(R.string.app_level_no, levelNo)
        }
    }
    override fun toString(): String {
        // Uses the App singleton as the context, so it works only once App.instance has been set.
        return label(App.instance)
    }

    companion object {
        @JvmField
        val PLAYABLE_LEVELS = values().filter { it.isPlayable }.toTypedArray()

        /**
         * Searches levelNo linearly, so byLevelNo(16) gives HOUSE_AD and byLevelNo(17) gives null.
         */
        fun byLevelNo(n: Int): Level? {
            return values().firstOrNull { it.levelNo == n }
        }
    }
}
