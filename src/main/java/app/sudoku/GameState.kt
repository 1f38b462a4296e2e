/*
 * Game lifecycle states, with ordinals following declaration order from NOT_YET_STARTED (0) to END
 * (4).
 */
package app.sudoku

enum class GameState {
    NOT_YET_STARTED,
    IN_PROGRESS,
    PAUSE,
    PAUSING,
    END
}
