/*
 * Interface with one method, refresh(), taking no arguments and returning nothing.
 */
package app.game

interface Refreshable {
    fun refresh()
}
