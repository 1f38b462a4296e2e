/*
 * Drives the dialog layer of a running MainActivity on Robolectric. A test opens a dialog, runs
 * frames so its slide-in finishes, presses sprites as a touch would, and then checks the wallet,
 * preferences, started intents and what the screen sent out. setUp replaces the screen's listeners
 * with recorders: calls holds game and engine requests in order as strings, and events holds the
 * integer codes passed to screenListener. Tests that need state read at start-up, such as a saved
 * theme colour or house-ad files, write that state first and then call setUp again to get a new
 * activity.
 */
package app.dialog

import android.graphics.Bitmap
import app.font.FontScript
import app.game.Zone2
import app.gamelevel.BaseGameLevel
import app.gamelevel.NumberGameLevel
import app.level.Level
import app.property.IapProduct
import app.property.ItemKind
import app.screen.ReviewSettingPref
import app.solver.PuzzleRecord
import app.sudoku.Confirmation
import app.sudoku.GameState
import app.sudoku.Pattern2
import app.sudoku.StarLevel
import app.ui.GlTouchTarget
import app.ui.event.ActionListener
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.AppSettings
import com.talderix.easysudokupro.core.MainActivity
import com.talderix.easysudokupro.core.Pref
import compensation.CrashCompensation
import control.OnControlGameListener
import game.services.sync.CloudSaveData
import games.SyncMethod
import glstub.StubGl10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import kotlinx.coroutines.runBlocking
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DialogScreenTest {
    private lateinit var activity: MainActivity
    private lateinit var screen: DialogScreen
    private val gl = StubGl10().gl
    /**
     * Event codes the screen sends to its screenListener, in order.
     */
    private val events = mutableListOf<Int>()
    /**
     * One string per game-control or engine request; several tests compare the whole list.
     */
    private val calls = mutableListOf<String>()
    /**
     * Read through App.instance on each use, so it follows the new activity after setUp runs
     * again.
     */
    private val wallet get() = App.instance.propertyData

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The dialog layer is taken from the activity's renderer, so the dialogs are the ones the
        // app itself uses.
        screen = activity._screenRender!!.dialogScreen
        screen.screenListener = ActionListener { _, event -> events.add(event) }
        // Reports that a game is running, and records play, start and finish requests.
        screen._onControlGameListener = object : OnControlGameListener {
            override fun playGame(level: BaseGameLevel, wip: Confirmation) { calls.add("play $wip") }
            override fun startSelectedGame() { calls.add("start") }
            override fun finishGame() { calls.add("finish") }
            override fun isInGame() = true
        }
        screen._gameEngineControl = control.GameEngineControl { calls.add("quit") }
        // Each engine request is recorded with its arguments; a flash, for example, records the
        // missing count and the mistake flags.
        screen._onControlGameEngineListener = object : Zone2 {
            override fun setAutoCheck(enabled: Boolean, saveAsDefault: Boolean) { calls.add("autoCheck $enabled") }
            override fun setGameStatus(state: GameState, createdAt: Long) { calls.add("status $state") }
            override fun setShowMistakes(v: Boolean, saveAsDefault: Boolean) { calls.add("showMistakes $v") }
            override fun resetTimer() { calls.add("timer") }
            override fun persist() { calls.add("persist") }
            override fun saveGame() { calls.add("save") }
            override fun flashMistakes(record: PuzzleRecord.CheckResult) { calls.add("flash ${record.missingCount} ${record.mistakes.toList()}") }
            override fun applyNumberToRegion(n: Int, number: Int, isUser: Boolean) { calls.add("region $n $number") }
        }
    }

    /** Runs the layer's frames (slides end, disappear listeners run). */
    private fun frames(n: Int = 100) = repeat(n) { screen.draw(gl) }

    /**
     * Runs frames after the press, so transitions and disappear listeners have finished before the
     * test asserts.
     */
    private fun click(dialog: GlTouchTarget, button: app.sprite.BaseSprite) {
        dialog.pressSprite(button)
        frames()
    }

    private fun level(number: Int = 81) =
        NumberGameLevel(activity, FontScript.STANDARD, Level.L01, 3, number, 720f, 1280f, 0, 300000L, Pattern2.BASIC)

    @Test
    fun aTapOnTheScreenReachesTheDialogsButton() {
        assertTrue(screen.showNoticeDialog())
        frames()
        val d = screen.noticeDialog
        // Maps the checkbox to screen coordinates: the scaled dialog is centred, so its left edge
        // is (screenWidth - width * scale) / 2. With a screen 720 wide, a dialog 600 wide and a
        // scale of 1, that edge is at 60, and a checkbox at x 100 lands at 160.
        val x = (d.screenWidth - d.width * d.scale) / 2f + d.showAgainCheckBox.x * d.scale
        val y = (d.screenHeight - d.height * d.scale) / 2f + d.showAgainCheckBox.y * d.scale
        screen.onTouchDown(x, y)
        screen.onTouchUp(x, y)
        // A touch down and up on that point unticks show-again; OK then stores the choice, so the
        // notice refuses to open a second time.
        assertFalse(d.showAgain)
        click(d, d.okButton)
        assertFalse(Pref.getBoolean("PrK1_O", true))
        assertFalse(screen.showNoticeDialog())
        assertFalse(screen.isShowing)
    }

    @Test
    fun saveAndExitSavesTheGameAndTheFrameOutTaskRunsOnce() {
        screen.showPausingDialog(true)
        frames()
        click(screen.pausingDialog, screen.pausingDialog.saveAndExitButton)
        // Save and exit sets the pausing state, resets the timer, saves and finishes, in that
        // order.
        assertEquals(listOf("status PAUSING", "timer", "save", "finish"), calls)
        screen.onGamePartsFrameOut()
        screen.onGamePartsFrameOut()
        // Before a task is set, each frame-out sends event 2.
        assertEquals(listOf(2, 2), events)
        var runs = 0
        screen._onGamePartsFrameOutTask = Runnable { runs++ }
        screen.onGamePartsFrameOut()
        screen.onGamePartsFrameOut()
        // Once a task is set, it runs on the first frame-out only.
        assertEquals(1, runs)
    }

    @Test
    fun aConfirmedQuitQuitsAndClosesThePauseMenu() {
        screen.showPausingDialog(true)
        frames()
        click(screen.pausingDialog, screen.pausingDialog.quitButton)
        // Quit first asks for confirmation, and only yes sends the quit request.
        assertTrue(screen.quitGameDialog.visible)
        click(screen.quitGameDialog, screen.quitGameDialog.yesButton)
        assertEquals(listOf("quit"), calls)
        assertFalse(screen.pausingDialog.visible)
        assertFalse(screen.isShowing)
    }

    @Test
    fun settingsToggleTheTimerAndChangeTheLanguage() {
        screen.showSettingDialog(false, false, false)
        frames()
        val settings = screen.settingDialog
        // One press turns the timer off, which the stored flag and the label text both show.
        click(settings, settings.timerButton)
        assertTrue(Pref.getBoolean("PrK1_B", false))
        assertEquals(activity.getString(R.string.app_timer_invisible), settings.timerText.text)
        click(settings, settings.languageButton)
        val languages = screen.languageDialog
        // A language other than the current one is picked, so OK really changes the setting.
        val other = languages.langButtons.first { it.lang != languages.selectedLang }
        click(languages, other)
        click(languages, languages.okButton)
        assertEquals(other.lang.info.code, Pref.Companion.SettingStore.loadString(activity, "PrK1_A", null))
        // The timer change sends event 4 and the language change sends event 6.
        assertEquals(listOf(4, 6), events)
    }

    @Test
    fun theOpenGameServicesDialogFollowsSignInAndSignOut() {
        screen.showSettingDialog(false, false, false)
        frames()
        click(screen.settingDialog, screen.settingDialog.gameServicesButton)
        val d = screen.gameServicesDialog
        click(d, d.signInButton)
        // Sign-in starts an activity for a result; feeding RESULT_OK back signs the dialog in, and
        // the next press signs out.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, request.intent)
        assertTrue(d.signedIn)
        click(d, d.signInButton)
        assertFalse(d.signedIn)
    }

    @Test
    fun theLicencesButtonShowsTheServedTextElseTheNetworkNeededMessage() {
        screen.showSettingDialog(false, false, false)
        frames()
        val body = activity.findViewById<android.widget.TextView>(R.id.textViewerText)!!
        fun licences(): String {
            click(screen.settingDialog, screen.settingDialog.licensesButton)
            ShadowLooper.idleMainLooper()
            // The text is fetched asynchronously, so this polls for up to twenty seconds.
            val end = System.currentTimeMillis() + 20_000
            while (body.text.isEmpty() && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
            return body.text.toString()
        }
        // The HTTPS server serves the licence file, so the viewer shows it.
        examplehosts.ExampleHostsServer().use { assertTrue(licences().startsWith("The following sets forth attribution notices")) }
        // With the HTTPS server down, the text is not fetched over plain http where a server answers there.
        val plain = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 80), 0)
        val text = java.io.File("stubs/examplehosts/open_source_licenses.txt").readBytes()
        plain.createContext("/") { it.sendResponseHeaders(200, text.size.toLong()); it.responseBody.use { b -> b.write(text) } }
        plain.start()
        try {
            assertEquals(activity.getString(R.string.app_net_is_needed_for_message, activity.getString(R.string.app_open_source_licenses)), licences())
        } finally {
            // The port is released even when the assertion fails.
            plain.stop(0)
        }
    }

    @Test
    fun theItemShopSellsForJewelsAndStars() {
        wallet.jewels = 100
        wallet.stars = 10
        screen.showItemShopDialog(ItemKind.MARKER, true)
        frames()
        val shop = screen.itemShopDialog
        // With 100 jewels, button 1 at 60 leaves 40 and adds one marker. Button 2 at 170 costs
        // more than 40, so the jewel shop opens instead. Button 0 at 50 is refused with
        // LACK_OF_STAR, and the stars stay at 10.
        assertEquals(listOf(50, 60, 170, 480), shop.shopButtons.map { it.price })
        val markers = wallet.markerCount
        click(shop, shop.shopButtons[1])
        assertEquals(40, wallet.jewels)
        assertEquals(markers + 1, wallet.markerCount)
        assertTrue(screen.purchasedDialog.visible)
        assertEquals(activity.getString(R.string.app_got_marker, 1), screen.purchasedDialog.messageText.text)
        click(shop, shop.shopButtons[2])
        assertTrue(screen.jewelShopDialog.visible)
        click(shop, shop.shopButtons[0])
        assertEquals(10, wallet.stars)
        assertEquals(MessageDialog.Contents.LACK_OF_STAR, screen.messageDialog.contents)
    }

    @Test
    fun aPuzzleChangeWithNoHeartOpensTheLivesDialogWhereLivesAreBoughtWithEightyJewels() {
        wallet.jewels = 100
        wallet.hearts = 0
        // The refill time is set to now, so no heart comes back while the test runs.
        wallet.heartRefillTime = System.currentTimeMillis()
        screen.showPlayDialog(level().apply { puzzleNo = 7 }, false)
        frames()
        click(screen.playDialog, screen.playDialog.changePuzzleButton)
        assertTrue(screen.lifeDialog.visible)
        assertEquals(0, wallet.hearts)
        click(screen.lifeDialog, screen.lifeDialog.buyButton)
        // A life purchase costs 80 jewels, 100 down to 20, and fills the hearts to 5; a second
        // purchase cannot be paid from 20, so the jewel shop opens.
        assertEquals(20, wallet.jewels)
        assertEquals(5, wallet.getHeartStatus().count)
        click(screen.lifeDialog, screen.lifeDialog.buyButton)
        assertTrue(screen.jewelShopDialog.visible)
        // No play or start request was made, so changing the puzzle did not start a game.
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun stopAdsAndTheApologyAreGranted() {
        wallet.jewels = 20
        screen.stopAdsDialog.show()
        frames()
        click(screen.stopAdsDialog, screen.stopAdsDialog.oneHourButton)
        assertTrue(wallet.adsStopped)
        // One hour without ads costs all 20 jewels.
        assertEquals(0, wallet.jewels)
        // The apology grants 50 jewels and three hints when OK is pressed.
        screen.showApologiseDialog(CrashCompensation.Info(50, null))
        frames()
        val hints = wallet.hintCount
        click(screen.apologiseDialog, screen.apologiseDialog.okButton)
        assertEquals(50, wallet.jewels)
        assertEquals(hints + 3, wallet.hintCount)
    }

    @Test
    fun theMistakeRemoverMarksTheEmptyCells() {
        val mistakes = booleanArrayOf(false, true, false)
        assertTrue(screen.showMistakeRemoverDialog(false, 5, 0, mistakes, booleanArrayOf(true, true, false)))
        frames()
        click(screen.mistakeRemoverDialog, screen.mistakeRemoverDialog.useButton)
        // Using the remover saves the game, turns auto-check on and flashes with a missing count
        // of 1 and the second flag array.
        assertEquals(listOf("persist", "autoCheck true", "flash 1 [true, true, false]"), calls)
    }

    @Test
    fun theCrashRemoverTargetsTheCellAndCanBeTurnedOff() {
        assertTrue(screen.showCrashRemoverDialog(12, 5))
        frames()
        val d = screen.crashRemoverDialog
        click(d, d.showAgainCheckBox)
        click(d, d.useButton)
        // The cell index and number are passed on unchanged; unticking show-again clears PrKD, so
        // the dialog refuses to open again.
        assertEquals(listOf("showMistakes true", "region 12 5"), calls)
        assertFalse(Pref.getBoolean("PrKD", true))
        assertFalse(screen.showCrashRemoverDialog(12, 5))
    }

    @Test
    fun theAutoPencilmarkAnswerGoesToTheGame() {
        var confirmed = 0
        screen._onESCAutoPencilmarkConfirmListener = object : control.OnESCAutoPencilmarkConfirmListener {
            override fun onConfirmed(): Boolean { confirmed++; return true }
            override fun onCanceled() { confirmed-- }
        }
        // Asking is switched on for CRBE, so the dialog opens in that mode; yes confirms exactly
        // once and closes the layer.
        AutoPencilmarkDialog.AskMode.CRBE.ask = true
        assertTrue(screen.showAutoPencilmarkDialog(level()))
        frames()
        assertEquals(AutoPencilmarkDialog.AskMode.CRBE, screen.autoPencilmarkDialog.askNextMode)
        click(screen.autoPencilmarkDialog, screen.autoPencilmarkDialog.yesButton)
        assertEquals(1, confirmed)
        assertFalse(screen.isShowing)
    }

    @Test
    fun thePlayDialogResumesASavedGame() {
        val level = level()
        level.puzzleNo = 7
        screen.showPlayDialog(level, false)
        frames()
        val d = screen.playDialog
        // Puzzle 7 has a game in progress, so the play button is hidden and the in-progress button
        // resumes it, sending play YES and then start.
        assertFalse(d.playButton.visible)
        assertTrue(d.firstItemButton.locked)
        assertFalse(d.secondItemButton.locked)
        click(d, d.wipButton)
        assertEquals(listOf("play YES", "start"), calls)
    }

    @Test
    fun theClearedDialogsNextRunsAfterTheGameHasLeft() {
        val level = level()
        level.status = StarLevel.STAR_3
        screen.showClearedDialog(level, false)
        frames()
        click(screen.clearedDialog, screen.clearedDialog.nextButton)
        // Next only finishes the game; event 3 is sent on the frame-out that follows.
        assertEquals(listOf("finish"), calls)
        screen.onGamePartsFrameOut()
        assertEquals(listOf(3), events)
    }

    @Test
    fun theCloudConflictAnswerIsConfirmedAndHandedOn() {
        val data = object : CloudSaveData(0L, "uuid") {
            // The cloud data never matches the local data, so the conflict dialog has to ask.
            override fun matchesLocalData(localData: CloudSaveData?) = false
            override fun isUpdateRequested() = false
        }
        var answer: SyncMethod? = null
        screen.syncCloudDialog._onSyncCloudUserListener = SyncCloudDialog.OnSyncCloudUserListener { m, c -> if (c === data) answer = m }
        // Both dialogs share one listener, so an answer from either one is recorded, and only for
        // this data object.
        screen.syncConfirmDialog._onSyncCloudUserListener = screen.syncCloudDialog._onSyncCloudUserListener
        screen.showSyncCloudDialog("cloud", "local", data)
        frames()
        val d = screen.syncCloudDialog
        click(d, d.okButton)
        // OK without a chosen direction does not open the confirmation.
        assertFalse(screen.syncConfirmDialog.visible)
        click(d, d.localToCloudButton)
        click(d, d.okButton)
        click(screen.syncConfirmDialog, screen.syncConfirmDialog.okButton)
        assertEquals(SyncMethod.LOCAL_TO_CLOUD, answer)
        assertFalse(screen.isShowing)
    }

    @Test
    fun theChosenThemeColourIsDrawnAndSurvivesARestart() {
        val choice = ChoiceDialog.THEME_COLORS[2]
        click(screen.choiceDialog, ChoiceDialog.AppChoiceButton(choice))
        // The red channel is scaled to 0..1, so a red of 255 becomes 1.0.
        assertEquals(android.graphics.Color.red(choice) / 255f, AppSettings.themeRed)
        // A new process starts from the default colour; the new activity reads the choice back.
        AppSettings.themeColorInt = ChoiceDialog.THEME_COLORS[0]
        setUp()
        assertEquals(choice, AppSettings.themeColorInt)
    }

    @Test
    fun fiveStarsLeadToTheStoreReview() {
        val bumper = screen.reviewBumperDialog
        bumper.open()
        frames()
        click(bumper, bumper.star5Button)
        click(bumper, bumper.submitButton)
        click(screen.reviewDialog, screen.reviewDialog.okButton)
        // Five stars, submit and OK store "accept" and open the store page for this package.
        assertEquals("accept", ReviewSettingPref.loadString(activity, "RevA", null))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(activity.getString(R.string.market_intent) + activity.packageName, intent.dataString)
        assertFalse(bumper.visible)
    }

    @Test
    fun theRewardAdsComeBackAnHourAfterTheLimit() {
        val counter = ads.mediation.RewardJewelCounter.getInstance(activity)
        counter.rewardCount = 10
        // Ten rewards counted at the current time hide the ad reward.
        counter.rewardTimestamp = System.currentTimeMillis()
        screen.showFreeJewelDialog(true)
        assertFalse(screen.freeJewelDialog.adsRewardLabel.visible)
        // Moving the timestamp back 3,700,000 ms, a little over an hour, brings the reward back,
        // and one view restarts the count at 1.
        counter.rewardTimestamp -= 3700000L
        screen.showFreeJewelDialog(true)
        assertTrue(screen.freeJewelDialog.adsRewardLabel.visible)
        click(screen.freeJewelDialog, screen.freeJewelDialog.adsRewardButton)
        assertEquals(1, counter.rewardCount)
    }

    @Test
    fun aServerErrorCanBeMailed() {
        val sent = mutableListOf<String?>()
        screen._feedbackListener = app.feedback.ContactFormView.InquirySubmitter { type, caller, msg -> sent.add("$type $caller $msg") }
        screen.showMessageDialog(MessageDialog.Contents.SERVER_ERROR, "timeout")
        frames()
        val d = screen.messageDialog
        // A server error hides OK and offers mail instead, which sends type CONTACT, caller B and
        // the formatted message.
        assertFalse(d.okButton.visible)
        click(d, d.sendMailButton)
        assertEquals(listOf("CONTACT B " + activity.getString(R.string.app_server_error, "timeout")), sent)
    }

    @Test
    fun aHouseAdOpensItsStorePageWithTheReferrer() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "housead").apply { mkdirs() }
        // Writes a 64 by 32 image and its description; setUp then rebuilds the activity, which
        // loads them as one entry.
        File(dir, "a.png").outputStream().use { Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(dir, "a.txt").writeText("image=a.png\nwidth=64\nheight=32\ntitle=Another game\npackage=com.example.other\n")
        setUp()
        val d = screen.houseAdDialog
        assertEquals(1, d.entries.size)
        d.setDialogType(DialogType.QuitDialog)
        frames()
        d.pressSprite(d.entries[0].bounds)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The referrer is URL-encoded, with %3D and %26 standing for = and &, and carries the
        // dialog type as its medium.
        assertTrue(intent.dataString!!.endsWith("com.example.other&referrer=utm_source%3D${activity.packageName}%26utm_medium%3DQuitDialog"))
    }

    @Test
    fun noThanksEndsTheRewardedCountdownWithFalse() {
        val dialog = activity._screenRender!!.countdownDialog
        // No thanks should complete the countdown result with false within 100 ms of looper time.
        val result = dialog.countdownDeferred()
        ShadowLooper.idleMainLooper()
        assertTrue(dialog.countdownScreen.visible)
        dialog.countdownScreen.pressSprite(dialog.countdownScreen.noThanksButton)
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(result.isCompleted)
        assertFalse(runBlocking { result.await() })
    }

    @Test
    fun quittingTheAppIsReported() {
        screen.isShowing = true
        screen.quitDialog.show()
        frames()
        click(screen.quitDialog, screen.quitDialog.quitButton)
        // Quitting the app sends event 7 and then event 8.
        assertEquals(listOf(7, 8), events)
    }

    @Test
    fun theGuidesSkipRunsItsTaskOnce() {
        var skips = 0
        val guide = screen.guideDialog
        guide.skipTask = Runnable { skips++ }
        screen.isShowing = true
        guide.show()
        frames()
        click(guide, guide.showAgainCheckBox)
        click(guide, guide.skipButton)
        // The skip task runs once and is then cleared, and unticking show-again stores false under
        // PrK1_M.
        assertEquals(1, skips)
        assertNull(guide.skipTask)
        assertFalse(Pref.getBoolean("PrK1_M", true))
    }

    @Test
    fun theJewelShopBuysThroughTheStore() {
        val bought = mutableListOf<IapProduct>()
        screen._onBoughtIABItemListener = shop.OnBoughtIABItemListener { bought.add(it) }
        screen.showJewelShopDialog(false)
        frames()
        val d = screen.jewelShopDialog
        click(d, d.jewelButtons[0])
        click(d, d.removeAdsButton)
        // Each button hands its product to the purchase listener: the first jewel pack, then ad
        // removal.
        assertEquals(listOf(IapProduct.JEWEL_A_PACK, IapProduct.REMOVE_ADS), bought)
    }

    @Test
    fun leavingTheStopAdsOfferOpensTheClearedDialog() {
        wallet.jewels = 20
        screen.showAdsWithoutContinueDialog(level())
        frames()
        click(screen.adsWithoutContinueDialog, screen.adsWithoutContinueDialog.continueWithoutAdsButton)
        assertTrue(wallet.adsStopped)
        // Continuing without ads pays with the 20 jewels, sends events 9 and 10, and opens the
        // cleared dialog, whose waiting task is then used up.
        assertEquals(listOf(9, 10), events)
        assertTrue(screen.clearedDialog.visible)
        assertNull(screen._showClearedDialogTask)
    }
}
