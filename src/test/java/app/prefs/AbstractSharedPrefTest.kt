/*
 * Exercises AbstractSharedPref through a subclass on a plain Application. Saves are followed
 * directly by loads on the same store name, and loads whose stored type does not match report to
 * an ErrorListener.
 */
package app.prefs

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AbstractSharedPrefTest {
    /**
     * A plain Application is used, so the app's own startup never runs before these stores.
     */
    private val context = RuntimeEnvironment.getApplication() as Context
    private val errors = ArrayList<String?>()
    private val listener = object : AbstractSharedPref.ErrorListener {
        // Only the key is recorded; the test compares the list of keys that failed to load.
        override fun onLoadError(e: Exception, key: String?) { errors.add(key) }
        override fun onSaveFailed(key: String?, value: Any?) {}
    }

    private object Store : AbstractSharedPref("test")

    @Test
    fun queuedSavesAreReadBackInOrder() {
        Store.saveInt(context, "a", 1)
        Store.saveInt(context, "a", 2)
        Store.saveString(context, "s", "x")
        /**
         * Two saves to the same key: the later value is the one read back.
         */
        assertEquals(2, Store.loadInt(context, "a", 0))
        assertEquals("x", Store.loadString(context, "s", null))
        /**
         * A key never saved gives the default passed in.
         */
        assertEquals(7L, Store.loadLong(context, "missing", 7L))
    }

    @Test
    fun aValueOfAnotherTypeGivesTheDefaultAndTellsTheListener() {
        // A separate store name keeps this key apart from Store's saves.
        val store = object : AbstractSharedPref("test2", listener) {}
        store.saveString(context, "k", "text")
        // The stored string is not read as an int: loadInt returns 5 and reports the key once.
        assertEquals(5, store.loadInt(context, "k", 5))
        assertEquals(listOf<String?>("k"), errors)
    }
}
