/*
 * Checks the splash's hand-over. Once its logo view is laid out at 720×1280 and drawn, and 600 ms
 * of main-looper time pass, the splash starts MainActivity, records that size in the application
 * and finishes. A splash destroyed before then starts nothing. Drawing into an offscreen bitmap
 * gives the view the draw pass a shown frame would.
 */
package com.talderix.easysudokupro.splash

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {
    @Test
    fun theSplashHandsItsSizeOverToTheMainActivity() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val logo = splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        logo.layout(0, 0, 720, 1280)
        logo.draw(Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)))
        // Runs 600 ms of queued main-thread work, which must cover the delayed hand-over.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)

        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // The size given to layout comes back as the application's numberPair, width first.
        assertEquals(720 to 1280, App.instance.numberPair)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aSplashGoneBeforeTheHandOverStartsNothing() {
        val controller = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        val logo = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        logo.layout(0, 0, 720, 1280)
        logo.draw(Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)))
        // Destroyed before the looper runs the delayed hand-over, which must then start nothing.
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)

        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
