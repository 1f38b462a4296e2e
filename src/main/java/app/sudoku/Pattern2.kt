/*
 * Pattern kinds, each with an explicit value from 0 to 5 that matches its ordinal.
 */
package app.sudoku

enum class Pattern2(val value: Int) {
    BASIC(0),
    DIAGONAL(1),
    WINDOW(2),
    SINUSOID(3),
    COLORS(4),
    ZIGZAG(5)

    ;


}
