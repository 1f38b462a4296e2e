/*
 * Abstract source of int bits. The companion is itself a BitSource that sends every nextBits call
 * to Default, which is created once from ExceptionHelper.
 */
package util.random

import java.io.Serializable
import util.exception.ExceptionHelper

abstract class BitSource {

    abstract fun nextBits(): Int

    companion object DefaultBitSource : BitSource(), Serializable {
        val Default: BitSource = ExceptionHelper.instance.createBitSource()

        override fun nextBits(): Int = Default.nextBits()
    }
}
