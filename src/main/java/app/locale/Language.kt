/*
 * Lists the supported app languages, each with its code info and display-name string, and resolves
 * which one to use. The saved setting is tried first, then the app_locale resource, then English.
 * All lookups go through findByCode, which matches codes exactly.
 */
package app.locale

import android.content.Context
import androidx.annotation.StringRes
import app.language.BasicLanguageInfo
import app.language.CjkLanguageInfo
import app.language.LanguageInfo
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.Pref

/**
 * Each entry name matches its info.code, including zh_CN and zh_TW; `in` needs backticks because
 * it is a Kotlin keyword.
 */
enum class Language(val info: LanguageInfo, @StringRes val labelRes:Int) {
    /**
     * Only ar passes true as the second BasicLanguageInfo argument.
     */
    ar(      BasicLanguageInfo("ar", true),  R.string.language_ar),
    de(      BasicLanguageInfo("de", false), R.string.language_de),
    en(      BasicLanguageInfo("en", false), R.string.language_en),
    es(      BasicLanguageInfo("es", false), R.string.language_es),
    fr(      BasicLanguageInfo("fr", false), R.string.language_fr),
    hi(      BasicLanguageInfo("hi", false), R.string.language_hi),
    hu(      BasicLanguageInfo("hu", false), R.string.language_hu),
    `in`(    BasicLanguageInfo("in", false), R.string.language_in),
    it(      BasicLanguageInfo("it", false), R.string.language_it),
    /**
     * ja, zh_CN and zh_TW use CjkLanguageInfo instead of BasicLanguageInfo.
     */
    ja(        CjkLanguageInfo("ja", false), R.string.language_ja),
    ko(      BasicLanguageInfo("ko", false), R.string.language_ko),
    ms(      BasicLanguageInfo("ms", false), R.string.language_ms),
    nl(      BasicLanguageInfo("nl", false), R.string.language_nl),
    pt(      BasicLanguageInfo("pt", false), R.string.language_pt),
    ru(      BasicLanguageInfo("ru", false), R.string.language_ru),
    tr(      BasicLanguageInfo("tr", false), R.string.language_tr),
    zh_CN(     CjkLanguageInfo("zh_CN", false), R.string.language_zh_CN),
    zh_TW(     CjkLanguageInfo("zh_TW", false), R.string.language_zh_TW),
    ;

    companion object {
        val fallback: Language = en

        fun fromResources(context: Context): Language {
            // A resource value with no exactly matching code, such as en_US, falls back to en.
            val code = context.getString(R.string.app_locale)
            return findByCode(code) ?: fallback
        }

        fun findByCode(code: String?): Language? {
            // A null code returns null. Matching is exact and case-sensitive, so "zh-CN" or "EN"
            // finds nothing.
            code ?: return null
            for (language in values()) {
                if (code == language.info.code) {
                    return language
                }
            }
            return null
        }

        /**
         * Resolution order:
         * 1. User-saved language code in [Pref.Companion.SettingStore]
         * 2. [fromResources] (app_locale string resource)
         * 3. [fallback]
         */
        fun fromSavedOrResources(context: Context): Language {
            // Reads through App.instance rather than the given context; a missing or unknown saved
            // code yields null here and drops through to the resource lookup.
            val saved = findByCode(
                Pref.Companion.SettingStore.loadString(App.instance, "PrK1_A", null)
            )
            return saved ?: fromResources(context)
        }
    }
}
