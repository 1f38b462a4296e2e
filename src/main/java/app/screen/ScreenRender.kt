package app.screen

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import ads.dialog.RewardedCountdownDialog
import app.OnAdsListener
import app.dialog.DialogScreen
import app.font.FontScript
import app.game.GameScreen
import app.gamelevel.BaseGameLevel
import app.gamelevel.GameLevelScreen
import app.level.Level
import app.level.LevelScreen
import app.locale.Language
import app.log.LogLevel
import app.ui.event.ActionListener
import app.ui.event.InputHandler
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.AnalyticsEvent
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.Pref
import com.talderix.firebase.AppLogger
import app.menu.MainMenu
import gl.screen.AbstractScreenRender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URL
import java.util.concurrent.CountDownLatch

/**
 * The game's renderer. It holds the GL layers, from the bottom: level select, puzzle list, game,
 * main menu, dialogs, the rewarded-ad countdown and the screen lock; and the host jobs that the
 * tasks of this package call: screen lock, consent, interstitial wait and level start.
 */
class ScreenRender(activity: Activity, width: Int, height: Int) : AbstractScreenRender(activity), OnAdsListener {
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val language: Language = Language.fromSavedOrResources(activity)
    @JvmField val typeface = Pref.loadFont(activity, FONT_NAME)
    @JvmField val numericType = if (language.info.rightToLeft) FontScript.ARABIC else FontScript.STANDARD

    /** Height of the main menu bar; the five menu buttons are this wide. */
    private val bottomLimit = width / 7

    @JvmField val levelScreen = LevelScreen(activity, typeface, width, height, width * 0.01f)
    @JvmField val gameLevelScreen = GameLevelScreen(activity, width, height, width * 0.25f)
    @JvmField val gameScreen = GameScreen(activity, typeface, numericType, language, width, height)
    @JvmField val mainMenu = MainMenu(activity, typeface, language, width, height, bottomLimit, MainMenu.Callback { onMenuClosed() })
    @JvmField val dialogScreen = DialogScreen(activity, typeface, numericType, language, width, height, bottomLimit)
    @JvmField val countdownDialog = RewardedCountdownDialog(activity, typeface, numericType, language, width, height)

    /** Topmost layer: while visible it takes every touch, so nothing below can be used. */
    private val lockLayer = object : GlScreen(activity) {
        override fun onTouchEvent(ev: MotionEvent) = true
    }

    @JvmField var interstitialLatch: CountDownLatch? = null
    @JvmField var interstitialStartNanos = 0L
    @JvmField var consentForm: ConsentForm? = null

    private var locked = false
    private var reflecting = false

    init {
        lockLayer.backgroundEnabled = false
        addScreen(levelScreen)
        addScreen(gameLevelScreen)
        addScreen(gameScreen)
        addScreen(mainMenu)
        addScreen(dialogScreen)
        addScreen(countdownDialog)
        addScreen(lockLayer)
        dialogScreen._onAdsListener = this
        levelScreen.screenListener = ActionListener { _, index -> onLevelSelected(index) }
    }

    override fun onLoadProgress(progress: Float) {
        logInfo("onLoadProgress $progress")
    }

    /** Every texture is in: the level select and the menu show. */
    override fun onLoadFinished() {
        levelScreen.visible = true
        mainMenu.visible = true
        levelScreen.getLevelClearedProperty()
    }

    /**
     * A level banner was tapped. The tutorial starts at once; another level asks first through the
     * guide dialog (skip to the level, or the tutorial) while its show-again box is ticked.
     */
    fun onLevelSelected(index: Int) {
        val level = Level.PLAYABLE_LEVELS.getOrNull(index) ?: return
        if (level == Level.TUTORIAL) {
            handler.post(TutorialTask(this, level))
        } else if (dialogScreen.guideDialog.showAgain) {
            dialogScreen.guideDialog.skipTask = SkipLevelTask(this, level)
            dialogScreen.guideDialog.tutorialTask = TutorialTask(this, level)
            dialogScreen.guideDialog.show()
        } else {
            handler.post(SkipLevelTask(this, level))
        }
    }

    /** Waits for the puzzle list of a level, then shows it in place of the level select. */
    fun awaitGameLevel(show: Boolean, gameLevel: Deferred<BaseGameLevel>, then: Runnable?) {
        setScreenLock(true, false, null)
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val focus = gameLevel.await()
                gameLevelScreen.focusOnLevel(focus)
                levelScreen.visible = !show
                gameLevelScreen.visible = show
                then?.run()
            } catch (e: Exception) {
                AppLogger.reportSolo(e)
            } finally {
                setScreenLock(false, false, null)
            }
        }
    }

    /** The main menu's back: from the puzzle list back to the level select. */
    private fun onMenuClosed() {
        if (gameLevelScreen.visible) {
            gameLevelScreen.visible = false
            levelScreen.visible = true
            levelScreen.getLevelClearedProperty()
        }
    }

    fun logGameTutorialSkip(level: Level, from: String?, label: String) {
        val params = LinkedHashMap<String, String>()
        params["Level"] = level.name
        params["Result"] = label
        if (from != null) params["From"] = from
        AnalyticsEvent.GAMETUTORIAL_SkipInLevelScreen.track(params)
    }

    /**
     * Locks or unlocks the screen. [reflecting] marks the lock as the one held while cloud data is
     * applied; the screen stays locked while either lock is held. [then] runs once the lock is set.
     */
    fun setScreenLock(lock: Boolean, reflecting: Boolean, then: Runnable?) {
        if (reflecting) this.reflecting = lock else locked = lock
        lockLayer.visible = locked || this.reflecting
        logInfo("setScreenLock lock:$lock reflecting:$reflecting -> ${lockLayer.visible}")
        then?.run()
    }

    fun setReflectingScreenLock(lock: Boolean) = setScreenLock(lock, true, null)

    val isScreenLocked: Boolean get() = lockLayer.visible

    /** Runs [task] once the ads consent is known, asking for it first when it is not. */
    fun runWhenConsentKnown(task: Runnable) {
        if (ConsentInformation.getInstance(activity).consentStatus != ConsentStatus.UNKNOWN) {
            handler.post(task)
        } else {
            requestConsentInfo(task, false)
        }
    }

    /**
     * Updates the consent information. In the EEA, with no choice made yet (or when [force] asks
     * again), the consent form is shown and [task] runs after it closes; otherwise the ads are
     * told the status and [task] runs at once.
     */
    fun requestConsentInfo(task: Runnable, force: Boolean) {
        val information = ConsentInformation.getInstance(activity)
        information.requestConsentInfoUpdate(arrayOf(PUBLISHER_ID), object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                val isEEA = information.isRequestLocationInEeaOrUnknown
                logInfo("onConsentInfoUpdated $consentStatus EEA:$isEEA force:$force")
                AnalyticsEvent.REQUEST_Consent.track(mapOf("Status" to consentStatus.name, "EEA" to isEEA.toString()))
                if (isEEA && (force || consentStatus == ConsentStatus.UNKNOWN)) {
                    val form = ConsentForm.Builder(activity, URL(activity.getString(R.string.app_privacy_url)))
                        .withListener(ConsentListener(this@ScreenRender, task))
                        .withPersonalizedAdsOption()
                        .withNonPersonalizedAdsOption()
                        .build()
                    consentForm = form
                    form.load()
                } else {
                    App.instance.adsController.onConsentUpdated(activity, isEEA, consentStatus)
                    task.run()
                }
            }

            override fun onFailedToUpdateConsentInfo(reason: String) {
                logError("onFailedToUpdateConsentInfo $reason")
                task.run()
            }
        })
    }

    /** Loads an interstitial and, once it is in (30 s at most), shows it; then the cleared dialog. */
    override fun showAdsInterstitial() {
        setScreenLock(true, false, null)
        interstitialStartNanos = System.nanoTime()
        interstitialLatch = App.instance.adsController.loadInterstitial(activity)
        Thread(RewardAdTask(this, 1)).start()
    }

    override fun showRewardForJewel() = runWhenConsentKnown(RewardAdTask(this, 0))

    override fun showRewardForLife() = runWhenConsentKnown(RewardAdTask(this, 2))

    /** The back key, offered to the layers from the top; true when one used it. */
    fun onBackPressed(): Boolean {
        if (isScreenLocked) return true
        for (layer in toList().asReversed()) {
            if (layer.visible && layer is InputHandler && layer.onBackPressed()) return true
        }
        return false
    }

    fun logInfo(message: String) = AppLogger.log2(LogLevel.INFO, "ScreenRender", message)

    fun logError(message: String) = AppLogger.log2(LogLevel.ERROR, "ScreenRender", message)

    companion object {
        /** assets/font/ file of the game's text. */
        const val FONT_NAME = "noto_sans.ttf"

        /** AdMob publisher id asked about in the consent update (none is in the first commit). */
        const val PUBLISHER_ID = "pub-0000000000000000"
    }
}
