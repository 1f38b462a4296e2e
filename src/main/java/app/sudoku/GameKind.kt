/*
 * Builds the display name for a game level, with one form for normal games and one for tutorials.
 */
package app.sudoku

import android.content.Context
import app.gamelevel.BaseGameLevel
import com.talderix.MyFatalException
import com.talderix.easysudokupro.R
import com.talderix.firebase.AppLogger
import java.util.Locale

enum class GameKind {
    GAME() {
        // Produces "label - number", with the number formatted through the given locale, so its
        // digits follow that locale.
        override fun getName(context: Context, locale: Locale, gameLevel: BaseGameLevel):
                String =

                String.format(
                    locale,
                    "%s - %s",
                    gameLevel.levelInfo.label(context),
                    java.lang.String.format(locale, "%d", gameLevel.levelNumber)
                )

    },
    TUTORIAL() {
        override fun getName(context: Context, locale: Locale, gameLevel:
        BaseGameLevel): String {
            // The level index is looked up in GameLevel by value or altValue; when no match is
            // found, the error is reported and the generic tutorial string is returned instead of
            // failing.
            val tutorial = GameLevel.findByValue(gameLevel.levelIndex) ?:
            run {
                AppLogger.reportSolo(MyFatalException("GameKind TUTORIAL#getName " +
                        "tutorial is null."))
                return@getName context.getString(R.string.app_tutorial)
            }

            return context.getString(tutorial.nameResId)
        }
    };

    abstract fun getName(context: Context, locale: Locale, gameLevel: BaseGameLevel): String
}
