/*
 * Lambda-friendly callback taking a nullable status, title and message together.
 */
package app.screen

fun interface ResultCallback {
    fun onResult(status: String?, title: String?, message: String?)
}
