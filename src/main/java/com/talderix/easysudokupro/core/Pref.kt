/*
 * Gives app-wide access to the "setting" preferences store and loads fonts from assets. Each get
 * and put delegates to SettingStore with App.instance as context, so App.instance must be set
 * before any call. Load errors are logged and reported. Save failures are reported and also shown
 * through AdsManager.showForLevel with the disk-full string.
 */
package com.talderix.easysudokupro.core

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.Keep
import com.talderix.MyException
import com.talderix.easysudokupro.R
import com.talderix.firebase.AppLogger
import java.io.File
import app.log.LogLevel
import app.prefs.AbstractSharedPref
import app.screen.AdsManager

@Keep
class Pref {
	companion object {
		private const val FILE_NAME = "setting"

		/**
		 * Reads assets/font/<fontName>; a missing or bad font is reported as fatal and
		 * Typeface.DEFAULT is returned instead of throwing.
		 */
		fun loadFont(context: Context, fontName: String): Typeface {
			//assets/
			val filePath = "font" + File.separator + fontName

			return try {
				val face: Typeface = Typeface.createFromAsset(context.assets, filePath)
				face
			} catch (e: Exception) {
				AppLogger.reportFatal(e)
				Typeface.DEFAULT
			}
		}

		@JvmStatic
		fun packageName(context: Context): String {
			return context.packageName
		}

		// ----------- setting values -------------------------
		fun getInt(key: String, defaultValue: Int): Int {
			return SettingStore.loadInt(App.instance, key, defaultValue)
		}

		fun getBoolean(key: String, defaultValue: Boolean): Boolean {
			return SettingStore.loadBoolean(App.instance, key, defaultValue)
		}

		fun putInt(key: String, value: Int) {
			SettingStore.saveInt(App.instance, key, value)
		}

		fun putBoolean(key: String, value: Boolean) {
			SettingStore.saveBoolean(App.instance, key, value)
		}

		/** putInt or putBoolean, by the type of the value. */
		fun put(key: String, value: Int) = putInt(key, value)

		fun put(key: String, value: Boolean) = putBoolean(key, value)

		/**
		 * One store object shared by all Pref calls.
		 */
		object SettingStore :
			AbstractSharedPref(
				FILE_NAME,
				object : AbstractSharedPref.ErrorListener {
					override fun onLoadError(e: java.lang.Exception, key: String?) {
						AppLogger.log2(LogLevel.VERBOSE, "Logging", "setting load failed. key:$key")
						AppLogger.reportSolo(e)
					}

					// The reported message includes the value that failed to save.
					override fun onSaveFailed(key: String?, o: Any?) {
						AppLogger.reportSolo(MyException("setting save failed. key:" + key + " contents:" + o))

						AdsManager.showForLevel(R.string.app_disk_full)
					}
				}
			)
	}
}
