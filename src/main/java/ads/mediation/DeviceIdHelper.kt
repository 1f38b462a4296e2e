/*
 * Derives a device identifier by MD5-hashing the android_id secure setting. When no id is
 * available or the build looks like an emulator, it hashes the fixed text "emulator" instead. The
 * hash is returned as 32 upper-case hex digits, or null when hashing never succeeds.
 */
package ads.mediation

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

internal object DeviceIdHelper {
    fun getDeviceId(context: Context): String? {
        return computeDeviceIdHash(context)
    }

    private fun computeDeviceIdHash(context: Context): String? {
        val androidId: String? = context.contentResolver?.let {
            Settings.Secure.getString(
                it,
                "android_id"
            )
        }

        // A missing content resolver also yields a null id and falls back to "emulator", so every
        // such device shares one hash.
        val androidIdOrEmulatorOrAndroidId =
            if (androidId == null || isEmulatorBuild()) "emulator" else androidId

        var result: String? = null
        var attemptCount = 0
        do {
            ++attemptCount

            try {
                val messageDigest: MessageDigest = MessageDigest.getInstance("MD5")
                messageDigest.update(androidIdOrEmulatorOrAndroidId.toByteArray())
                // Signum 1 makes the digest a positive number, and %032X pads with leading zeros
                // so a digest starting with zero bytes still gives 32 digits.
                val hexStringFormat = String.format(
                    Locale.US,
                    "%032X",
                    BigInteger(1, messageDigest.digest())
                )
                result = hexStringFormat
            } catch (e: ArithmeticException) {
                // empty
            } catch (e: NoSuchAlgorithmException) {
                // A missing MD5 algorithm is retried: after failures 1 and 2 the loop continues,
                // and after the third it breaks out with result still null.
                if (attemptCount > 2) {
                    break
                }
                continue
            }
            break
        } while (true)

        return result
    }

    /**
     * Checks several build properties; any single match counts as an emulator.
     */
    private fun isEmulatorBuild(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                ("google_sdk" == Build.PRODUCT)
}
