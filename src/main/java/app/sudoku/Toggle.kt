/*
 * On/off switch with explicit values OFF = 0 and ON = 1.
 */
package app.sudoku

enum class Toggle(val value: Int) {
    OFF(0),
    ON(1);

    companion object
}
