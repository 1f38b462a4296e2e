package render

import app.ui.event.ActionListener

/** What a layer reads of a sprite it shows and sends clicks from. */
interface Renderable {
    var visible: Boolean
    var focusable: Boolean
    var clickListener: ActionListener?
    val displayWidth: Float
    val displayHeight: Float
    val isEnabled: Boolean
    val hoverableValue: Boolean
}
