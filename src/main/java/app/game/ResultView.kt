package app.game

import android.content.Context
import android.graphics.Typeface
import app.locale.Language

/** A message over the game, such as "no mistake found"; a tap closes it and play resumes. */
class ResultView(context: Context, typeface: Typeface, languagePack: Language, width: Int, height: Int) :
    TextScreen(context, typeface, languagePack, width, height)
