package app.ui.event

/** Told when a part is clicked: the part and a value (-1000 for a plain click, or an index). */
fun interface ActionListener {
    fun onAction(source: InputHandler, param: Int)
}
