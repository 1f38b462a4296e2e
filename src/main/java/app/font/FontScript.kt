/*
 * Pairs each script with its regular, bold and small font styles from Fonts, so a caller switches
 * all three styles at once by choosing one enum value.
 */
package app.font

import app.graphics.GlRenderer

/**
 * Represents the font style variant (standard or Arabic).
 */
enum class FontScript(val regularFont: GlRenderer.FontStyle, val boldFont: GlRenderer.FontStyle, val smallFont: GlRenderer.FontStyle) {
    STANDARD(
        regularFont = Fonts.standardRegular,
        boldFont = Fonts.standardBold,
        smallFont = Fonts.standardSmall,
    ),
    ARABIC(
        regularFont = Fonts.arabicRegular,
        boldFont = Fonts.arabicBold,
        smallFont = Fonts.arabicSmall,
    )
}
