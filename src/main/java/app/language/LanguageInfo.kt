package app.language

/**
 * What the text code needs to know of a language: its code and whether it is written right to
 * left. CJK text has no spaces, so it wraps between any two characters.
 */
sealed class LanguageInfo(val code: String, val rightToLeft: Boolean)

class BasicLanguageInfo(code: String, rightToLeft: Boolean) : LanguageInfo(code, rightToLeft)

class CjkLanguageInfo(code: String, rightToLeft: Boolean) : LanguageInfo(code, rightToLeft)
