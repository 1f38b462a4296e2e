package app.property

import com.talderix.easysudokupro.core.App

/**
 * The four in-game items the wallet keeps a stock of.
 */
enum class ItemKind {
    AUTO_PENCILMARK, CHECK_MISTAKE, MARKER, TECHNIQUE_HINT;

    /** The stock of this item in the wallet. */
    fun count(): Int = App.instance.propertyData.let {
        when (this) {
            AUTO_PENCILMARK -> it.autoPencilmarkCount
            CHECK_MISTAKE -> it.checkCount
            MARKER -> it.markerCount
            TECHNIQUE_HINT -> it.hintCount
        }
    }
}
