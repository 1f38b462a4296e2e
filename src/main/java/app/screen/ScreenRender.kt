package app.screen

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import ads.dialog.RewardedCountdownDialog
import app.OnAdsListener
import app.dialog.DialogScreen
import app.dialog.DialogType
import app.dialog.GameFrameOutTask
import app.font.FontScript
import app.game.GameEffectScreen
import app.game.GameScreen
import app.game.TutorialDialogHandler
import app.gamelevel.BaseGameLevel
import app.gamelevel.GameLevelScreen
import app.level.Level
import app.level.LevelScreen
import app.locale.Language
import app.log.LogLevel
import app.sound.SoundEffect
import app.sudoku.Confirmation
import app.sudoku.GameState
import app.text.Anchor
import app.ui.BaseView
import app.ui.event.ActionListener
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.AnalyticsEvent
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.AppSettings
import com.talderix.easysudokupro.core.Pref
import com.talderix.firebase.AppLogger
import app.menu.MainMenu
import control.GameEngineControl
import control.OnControlGameListener
import gl.screen.AbstractScreenRender
import gl.screen.RestartActivityTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URL
import java.util.concurrent.CountDownLatch

/**
 * The game's renderer. It holds the GL layers, from the bottom: level select, puzzle list, game,
 * main menu, dialogs, the rewarded-ad countdown and the screen lock; and the host jobs that the
 * tasks of this package call: screen lock, consent, interstitial wait and level start. It joins
 * the layers: the menu's buttons, the dialogs' events and game requests, and the game's loads.
 */
class ScreenRender(activity: Activity, width: Int, height: Int) : AbstractScreenRender(activity), OnAdsListener,
    OnControlGameListener, GameEngineControl, AdapterFactory {
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val language: Language = Language.fromSavedOrResources(activity)
    @JvmField val typeface = Pref.loadFont(activity, FONT_NAME)
    @JvmField val numericType = if (language.info.rightToLeft) FontScript.ARABIC else FontScript.STANDARD

    init {
        // The layers below read the layout direction as they are built.
        BaseView.isRtl = language.info.rightToLeft
        // The saved choices of the settings: the settings option (alternative icons) and the theme colour.
        BaseView.altIcons = Pref.getBoolean("PrK1_G", false)
        AppSettings.themeColorInt = Pref.getInt("PrK1_C", AppSettings.themeColorInt)
    }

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
        gameLevelScreen.screenListener = ActionListener { item, _ -> if (item is BaseGameLevel && item.isActive) dialogScreen.showPlayDialog(item, false) }
        mainMenu.screenListener = ActionListener { _, index -> onMenuButton(index) }
        dialogScreen.screenListener = ActionListener { _, event -> onDialogEvent(event) }
        dialogScreen._onControlGameListener = this
        dialogScreen._gameEngineControl = this
        dialogScreen._onControlGameEngineListener = gameScreen.gameEngine
        dialogScreen._onESCAutoPencilmarkConfirmListener = TutorialDialogHandler(gameScreen)
        gameScreen._onInvokeDialogListener = dialogScreen
        gameScreen.gameEngine._onLoadAds = this
        gameScreen.screenListener = ActionListener { _, code -> onGameLoad(code) }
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
        // After the levels comes the "More games" banner (shown only when there are house ads).
        if (index == Level.PLAYABLE_LEVELS.size) {
            dialogScreen.isShowing = true
            dialogScreen.houseAdDialog.setDialogType(DialogType.LevelScreen)
            return
        }
        val level = Level.PLAYABLE_LEVELS.getOrNull(index) ?: return
        if (level == Level.TUTORIAL) {
            handler.post(TutorialTask(this, level))
        } else if (dialogScreen.guideDialog.showAgain) {
            dialogScreen.guideDialog.skipTask = SkipLevelTask(this, level)
            dialogScreen.guideDialog.tutorialTask = TutorialTask(this, level)
            dialogScreen.isShowing = true
            dialogScreen.guideDialog.prepare()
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

    /** The main menu's buttons (index in the bar): 1 back, 2 settings, 3 stop-ads offer, 4 sound, 5 quit. */
    private fun onMenuButton(index: Int) {
        when (index) {
            1 -> mainMenu.close()
            2 -> dialogScreen.showSettingDialog(false, Pref.getBoolean("PrK1_B", false), Pref.getBoolean("PrK1_G", false))
            3 -> openDialog(dialogScreen.stopAdsDialog, Anchor.TOP)
            4 -> {
                SoundEffect.setVolume(SoundEffect.currentVolume.previous())
                mainMenu.refreshSettings()
            }
            5 -> openDialog(dialogScreen.quitDialog, Anchor.BOTTOM)
        }
    }

    /** Opens a dialog that has no show function of its own on the dialog screen. */
    private fun openDialog(dialog: app.ui.GlTouchTarget, from: Anchor) {
        dialogScreen.isShowing = true
        dialog.prepare()
        dialog.show(from)
    }

    /**
     * The dialog screen's events: 1 play dialog closed by back, 2 the game has left (back to the
     * puzzle list), 3 no next puzzle in the level, 4 timer shown or hidden, 5 option toggled,
     * 6 restart, 7 quit the app, 8 closed outside a game, 9 opened over a game, 10 closed over a
     * game, 11 help.
     */
    private fun onDialogEvent(event: Int) {
        logInfo("onDialogEvent $event")
        when (event) {
            1, 2 -> showPuzzleList()
            3 -> {
                val level = gameScreen.currentGameLevel()
                showPuzzleList()
                handler.post(ClearedLevelTask(level, activity, this))
            }
            4 -> gameScreen.levelScreen.optionEnabled = Pref.getBoolean("PrK1_B", false)
            5 -> BaseView.altIcons = Pref.getBoolean("PrK1_G", false)
            6 -> RestartActivityTask(this, activity.javaClass).restart()
            7 -> activity.finish()
            8 -> mainMenu.refreshSettings()
            9 -> if (gameScreen.levelScreen.getGameState() == GameState.IN_PROGRESS) {
                gameScreen.levelScreen.setGameState(GameState.PAUSE, System.currentTimeMillis())
            }
            10 -> gameScreen.resumeGameState()
            // Help, outside a game: the settings close and the tutorials (how to play) open.
            11 -> if (!isInGame()) {
                dialogScreen.settingDialog.dismiss()
                handler.post(TutorialTask(this, Level.TUTORIAL))
            }
        }
    }

    /** The game screen's load requests: an even code while a load is still running, the odd one when it ends. */
    private fun onGameLoad(code: Int) {
        logInfo("onGameLoad $code")
        when (code) {
            1 -> gameScreen.onGameReady()
            3 -> gameScreen.onTechHintTutorialReady()
            5 -> gameScreen.onStartGame()
        }
    }

    override fun playGame(level: BaseGameLevel, wip: Confirmation) {
        gameLevelScreen.visible = false
        mainMenu.visible = false
        gameScreen.visible = true
        gameScreen.onSetGame(level, wip)
    }

    override fun startSelectedGame() = gameScreen.onGameReady()

    override fun finishGame() = gameScreen.onScreenStart()

    override fun isInGame() = gameScreen.visible

    /** The pause menu's confirmed quit: the game ends and leaves, back to the puzzle list. */
    override fun quitGame() {
        gameScreen.gameEngine.setGameStatus(GameState.END, System.currentTimeMillis())
        dialogScreen._onGamePartsFrameOutTask = GameFrameOutTask(dialogScreen, 2)
        gameScreen.onScreenStart()
    }

    private fun showPuzzleList() {
        gameScreen.visible = false
        gameLevelScreen.visible = true
        mainMenu.visible = true
    }

    /**
     * The clear effect, and with it what follows a clear: an interstitial, unless ads are removed
     * or stopped for a while; the clear after a stop has run out offers the next stop.
     */
    override fun createAdapter(level: BaseGameLevel): GameEffectScreen.Mode {
        val wallet = App.instance.propertyData
        return when {
            wallet.removeAds -> GameEffectScreen.Mode.COMPLETE_CLEARED
            wallet.adsStopped && System.currentTimeMillis() < wallet.adsStopUntil -> GameEffectScreen.Mode.COMPLETE_CLEARED
            wallet.adsStopped -> {
                wallet.adsStopped = false
                wallet.saveData()
                GameEffectScreen.Mode.LAST_OF_STOPPING_ADS
            }
            else -> GameEffectScreen.Mode.COMPLETE_CLEARED_ADS
        }
    }

    /** The activity pauses (a game in play pauses with its pause menu) or resumes. */
    fun onActivityPause(pausing: Boolean) {
        gameScreen.activityPausing = pausing
        if (pausing && isInGame()) gameScreen.onBackPressed()
        if (!pausing) for (layer in this) layer.onResume()
    }

    /** The menu key, offered to the layers from the top. */
    fun onMenuKey(): Boolean = !isScreenLocked && toList().asReversed().any { it.isTouchable && it.onMenuKey() }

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
            if (layer.isTouchable && layer.onBackPressed()) return true
        }
        return false
    }

    fun logInfo(message: String) = AppLogger.log2(LogLevel.INFO, "ScreenRender", message)

    fun logError(message: String) = AppLogger.log2(LogLevel.ERROR, "ScreenRender", message)

    companion object {
        /** assets/font/ file of the game's text. */
        const val FONT_NAME = "NotoSans-Regular.ttf"

        /** AdMob publisher id asked about in the consent update (none is in the first commit). */
        const val PUBLISHER_ID = "pub-0000000000000000"
    }
}
