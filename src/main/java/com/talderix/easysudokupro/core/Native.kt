/*
 * Loads the native library "native-lib" once per process and exposes its external functions,
 * including the property-database key. getInstance builds the single Native under a lock, and its
 * init block calls loadLibrary. loadLibrary tries ReLinker first; on failure it tries
 * System.loadLibrary, then the app's native library directory, and finally a copy extracted from
 * the APK into filesDir. Each fallback success is reported; if every loader fails, the fatal error
 * is reported and the first ReLinker error is rethrown. The external functions work only after
 * that load, so callers reach them through getInstance or keyProvider.
 */
package com.talderix.easysudokupro.core

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import com.getkeepsafe.relinker.ReLinker
import androidx.annotation.Keep
import com.talderix.FirebaseLog
import com.talderix.MyFatalException
import com.talderix.firebase.AppLogger
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import app.log.LogLevel
import app.util.DateFormatter

@Keep
class Native private constructor(context: Context) {
	companion object {
		/**
		 * Volatile, so the unlocked first read in getInstance sees a fully constructed instance
		 * published by another thread.
		 */
		@Volatile
		private var INSTANCE: Native? = null
		private const val soName = "native-lib"

		/**
		 * The soName parameter shadows the companion constant; init passes that constant in.
		 */
		fun loadLibrary(context: Context, soName: String) {
			try {
				logInfo("load by ReLinker... $soName")
				ReLinker.log { logInfo(it) }.loadLibrary(context, soName)
				return
			} catch (e: Throwable) {
				App.instance.initTracking()
				val msg = "ReLinker is not enough !! " + DateFormatter.stackTrace(e)
				logWarn(msg)

				// fall back to the plain loaders one after another
				val systemLoadSuccess: Boolean = try {
					System.loadLibrary(soName)
					true
				} catch (e2: Throwable) {
					logWarn("System.loadLibrary : " + DateFormatter.stackTrace(e2))
					false
				}
				if (systemLoadSuccess) {
					AppLogger.reportSolo(FirebaseLog("SUCCESS System.loadLibrary : $soName"))
					return
				}

				// Files in the native library directory are tried with and without the lib prefix,
				// and then the same two names in filesDir.
				val soFile = "$soName.so"
				if (loadFromNativeDir(context, soFile)) {
					AppLogger.reportSolo(FirebaseLog("SUCCESS loadLib1 : $soFile"))
					return
				}

				val soFile2 = "lib${soName}.so"
				if (loadFromNativeDir(context, soFile2)) {
					AppLogger.reportSolo(FirebaseLog("SUCCESS loadLib1 : $soFile2"))
					return
				}

				val soFile3 = "$soName.so"
				if (loadFromFilesDir(context, soFile3)) {
					AppLogger.reportSolo(FirebaseLog("SUCCESS loadLib2 : $soFile3"))
					return
				}

				val soFile4 = "lib${soName}.so"
				if (loadFromFilesDir(context, soFile4)) {
					AppLogger.reportSolo(FirebaseLog("SUCCESS loadLib2 : $soFile4"))
					return
				}

				// Reached only when every loader failed; the rethrown error is the original
				// ReLinker one, and the later failures are only logged.
				AppLogger.reportFatal(MyFatalException(msg, e))

				throw e
			}
		}

		fun getInstance(context: Context): Native {
			var result = INSTANCE
			if (result == null) {
				synchronized(this) {
					val startNano = System.nanoTime()
					result = INSTANCE
					if (result == null) {
						result = Native(context)
						INSTANCE = result
						// The measured time includes the constructor, so it is mostly the library
						// load.
						logInfo("native-lib initiate END:" + (System.nanoTime() - startNano) / 1000000 + "ms")
					}
				}
			}
			return result!!
		}

		@SuppressLint("UnsafeDynamicallyLoadedCode")
		fun loadFromNativeDir(context: Context, soName: String): Boolean {
			val soFile: String = context.applicationInfo.nativeLibraryDir + File.separator + soName
			try {
				System.load(soFile)
			} catch (e: Throwable) {
				logWarn("loadLib1 : " + DateFormatter.stackTrace(e))
				return false
			}
			return true
		}

		@SuppressLint("UnsafeDynamicallyLoadedCode")
		fun loadFromFilesDir(context: Context, soName: String): Boolean {
			val filesDir: String = context.filesDir.toString()
			val soFile = filesDir + File.separator + soName
			try {
				System.load(soFile)
			} catch (e: Throwable) {
				logWarn("loadLib2_1 : " + DateFormatter.stackTrace(e))
				try {
					// A failed load drops any stale copy, then the entry
					// lib/<Build.CPU_ABI>/<soName> is re-extracted from the APK and loaded again;
					// any error there gives false.
					if (!File(soFile).delete()) logWarn("loadLib2 : $soFile failed to be deleted.")
					val APK_PATH: String = context.applicationInfo.sourceDir
					val TARGET_FILENAME = "lib/" + Build.CPU_ABI + "/" + soName
					extractEntry(APK_PATH, TARGET_FILENAME, filesDir)
					System.load(soFile)
				} catch (e2: Throwable) {
					logWarn("loadLib2_2 : " + DateFormatter.stackTrace(e2))
					return false
				}
			}
			return true
		}

		fun extractEntry(zipFilePath: String, entryName: String, outputDir: String) {
			val BUFFER_SIZE = 4096
			val zipIn = ZipInputStream(/* stream = */ FileInputStream(/* name = */ zipFilePath))
			var entry: ZipEntry? = zipIn.nextEntry
			// iterates over entries in the zip file
			while (entry != null) {
				val filePath: String
				// Only an exact, non-directory name match is extracted. With entryName
				// lib/arm64-v8a/libnative-lib.so, the file lands at outputDir/libnative-lib.so,
				// which is the path loadFromFilesDir then loads.
				if (!entry.isDirectory && entryName == entry.name) {
					val packageName = entry.name
					val pos = packageName.lastIndexOf(File.separator)
					val relativeFileName = if (pos > -1) packageName.substring(pos + 1) else packageName
					// If the entry is a file, extract it=====================================
					filePath = outputDir + File.separator + relativeFileName
					val bos = BufferedOutputStream(FileOutputStream(/* name = */ filePath))
					val bytesIn = ByteArray(BUFFER_SIZE)
					var read = 0
					while (zipIn.read(bytesIn).also { read = it } != -1) {
						bos.write(bytesIn, 0, read)
					}
					bos.close()
					// Stops after the first match; if none matches, nothing is written and the
					// caller's later System.load fails.
					break
				}
				zipIn.closeEntry()
				entry = zipIn.nextEntry
			}
			zipIn.close()
		}

		/**
		 * The holder of the database key: the loaded library itself.
		 */
		fun keyProvider(context: Context): Native = getInstance(context)

		fun logInfo(msg: String) = AppLogger.log2(LogLevel.INFO, "Native", msg)
		fun logWarn(msg: String) = AppLogger.log2(LogLevel.WARN, "Native", msg)
	}

	/**
	 * Loading here means every instance getInstance returns already has the library bound before
	 * any external call.
	 */
	init {
		logInfo("Native constructor")
		loadLibrary(context, soName)
	}

	/**
	 * The key of the encrypted property database, as native-lib gives it.
	 */
	fun key(context: Context): String = a(context)

	/* native function */ external fun base64enc(c: String): String

	/* native function */ external fun base64dec(c: String): String

	/* native function */ external fun dec(context: Context, c: String): String

	/* native function */ external fun a(context: Context): String

	/* native function */ external fun b(context: Context): String

	/* native function */ external fun publicKey(context: Context): String

	/* native function */ external fun c(context: Context): String
}
