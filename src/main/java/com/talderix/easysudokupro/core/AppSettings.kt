package com.talderix.easysudokupro.core

/**
 * The game's colour theme: colour channels and shades from 0 to 1, read by the GL parts each frame.
 */
object AppSettings {
    // level banners: the empty track, and the fill by progress (below a third, below two thirds, above)
    var trackRed = 0.35f
    var trackGreen = 0.35f
    var trackBlue = 0.4f
    var lowRed = 0.9f
    var lowGreen = 0.45f
    var lowBlue = 0.35f
    var midRed = 0.95f
    var midGreen = 0.8f
    var midBlue = 0.3f
    var highRed = 0.4f
    var highGreen = 0.8f
    var highBlue = 0.4f
    var textShade = 1f

    // game buttons and the status bar
    var labelIntensity = 1f
    var backgroundRed = 0.15f
    var backgroundGreen = 0.15f
    var backgroundBlue = 0.2f
    var textColor = 1f

    // the tutorial balloon and its buttons
    var frameRed = 0.95f
    var frameGreen = 0.95f
    var frameBlue = 0.88f
    var buttonRed = 0.3f
    var buttonGreen = 0.5f
    var buttonBlue = 0.9f

    // the game screen's theme colour (buttons, panels) and the board (game)
    var themeColorInt = android.graphics.Color.rgb(64, 128, 192)
    val themeRed get() = android.graphics.Color.red(themeColorInt) / 255f
    val themeGreen get() = android.graphics.Color.green(themeColorInt) / 255f
    val themeBlue get() = android.graphics.Color.blue(themeColorInt) / 255f
    var scale = 1f
    var cellColor = android.graphics.Color.rgb(255, 255, 255)
    var altCellColor = android.graphics.Color.rgb(232, 236, 242)
    /** Fill colours of the two note groups, by group number (0 none). */
    var digitColors: IntArray = app.screen.CellColors.highlightColors
    var boardRed = 0.25f
    var boardGreen = 0.3f
    var boardBlue = 0.4f
    var defaultFillRed = 0.1f
    var defaultFillGreen = 0.1f
    var defaultFillBlue = 0.1f
    var defaultTextRed = 0.15f
    var defaultTextGreen = 0.35f
    var defaultTextBlue = 0.75f

    // tutorial level cells by stars (none, one, two, three) and their labels (game)
    var noStatusRed = 0.55f
    var noStatusGreen = 0.55f
    var noStatusBlue = 0.6f
    var runningRed = 0.75f
    var runningGreen = 0.55f
    var runningBlue = 0.25f
    var finishedRed = 0.3f
    var finishedGreen = 0.6f
    var finishedBlue = 0.3f
    var errorRed = 0.85f
    var errorGreen = 0.65f
    var errorBlue = 0.1f
    var textScale3 = 1f

    // level buttons by stars, playable and locked, and their number (game)
    var s1Red = 0.75f
    var s1Green = 0.55f
    var s1Blue = 0.25f
    var s2Red = 0.3f
    var s2Green = 0.6f
    var s2Blue = 0.3f
    var s3Red = 0.85f
    var s3Green = 0.65f
    var s3Blue = 0.1f
    var activeRed = 0.25f
    var activeGreen = 0.5f
    var activeBlue = 0.8f
    var inactiveRed = 0.45f
    var inactiveGreen = 0.45f
    var inactiveBlue = 0.5f
    var numberTint = 1f
}
