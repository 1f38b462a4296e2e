// Stand-in for ReLinker (com.getkeepsafe.relinker). Like the real one it first tries
// System.loadLibrary, then copies the library out of the app's package, here the class path
// (lib/<file name>, where the build puts stubs/native-lib), into the app's private "lib" folder
// and loads it from there.
package com.getkeepsafe.relinker

import android.content.Context
import java.io.File

object ReLinker {
    fun interface Logger {
        fun log(message: String)
    }

    @JvmStatic
    fun log(logger: Logger): ReLinkerInstance = ReLinkerInstance(logger)
}

class ReLinkerInstance internal constructor(private val logger: ReLinker.Logger) {
    fun loadLibrary(context: Context, library: String) {
        try {
            System.loadLibrary(library)
            logger.log("$library loaded by System.loadLibrary")
            return
        } catch (e: UnsatisfiedLinkError) {
            logger.log("System.loadLibrary($library) failed: ${e.message}")
        }
        val fileName = System.mapLibraryName(library)
        val input = ReLinker::class.java.classLoader?.getResourceAsStream("lib/$fileName")
            ?: throw UnsatisfiedLinkError("$fileName is not in the package")
        val target = File(context.getDir("lib", Context.MODE_PRIVATE), fileName)
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        System.load(target.absolutePath)
        logger.log("$library loaded from ${target.absolutePath}")
    }
}
