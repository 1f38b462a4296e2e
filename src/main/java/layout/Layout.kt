package layout

/** Layout terms shared by the parts. */
interface Layout {
    /** The axis a part lays out or scrolls along; BOTH for either. */
    enum class Orientation { VERTICAL, HORIZONTAL, BOTH }
}
