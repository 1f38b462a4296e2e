package app

/**
 * Shows a text fetched from url under title; a text without requiredText counts as not loaded.
 */
fun interface MyTextViewListener {
    fun showText(title: String, url: String, requiredText: String)
}
