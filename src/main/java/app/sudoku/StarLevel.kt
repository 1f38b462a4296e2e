/*
 * Star ratings where level and stars both run from 0 to 3, each paired with a weight.
 */
package app.sudoku

enum class StarLevel(val level: Int, val stars: Int, val weight: Float) {
    NOT_YET(0, 0, 1.0f),
    STAR_1(1, 1, -100.0f),
    STAR_2(2, 2, 1.5f),
    STAR_3(3, 3, 1.0f)
}
