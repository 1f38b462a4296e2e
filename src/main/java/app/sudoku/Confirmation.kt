/*
 * Yes/no answer, declared so NO has ordinal 0 and YES ordinal 1.
 */
package app.sudoku

enum class Confirmation {
    NO,
    YES
}
