/*
 * Runs the whole game in one activity: onCreate applies the saved language and the full-screen
 * window, then builds the sounds, the ScreenRender, the ads controller, the survey manager, the GL
 * view, the billing connection and the game services, and sets itself as the listener of the
 * render's dialogs. The lifecycle methods pass resume, pause, stop and destroy on to the GL view,
 * the render and the ads controller. Billing, Play Games and dialog callbacks come back here and
 * mostly turn into screen lock changes, messages through AdsManager or dialog updates. glView,
 * billingController and gameServices are lateinit, so no lifecycle or callback method may run
 * before onCreate has set them.
 */
package com.talderix.easysudokupro.core

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import ads.dialog.AdUnits
import ads.mediation.AdnConfig
import ads.mediation.AdsController
import ads.mediation.AppCredentials
import ads.mediation.LogHolder
import app.MyTextViewListener
import app.billing.BillingController
import app.cloudsync.CloudSyncSaveType
import app.dialog.SyncCloudDialog
import app.feedback.ContactFormView
import app.flags.Callback
import app.locale.Language
import app.log.LogLevel
import app.property.IapProduct
import app.screen.AdsManager
import app.screen.BackgroundTask
import app.screen.Level01Callable
import app.screen.Level02Callable
import app.screen.Level10Callable
import app.screen.Level11Callable
import app.screen.Level12Callable
import app.screen.Level13Callable
import app.screen.Level14Callable
import app.screen.Level15Callable
import app.screen.NetworkMessageTask
import app.screen.ScreenRender
import app.sound.buildSounds
import app.sound.releaseSounds
import app.survey.SurveyManager
import app.util.DateFormatter
import app.web.HttpGetCallback
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.talderix.easysudokupro.R
import com.talderix.firebase.AppLogger
import game.services.sync.CloudSaveData
import game.services.sync.CloudSyncHost
import game.services.sync.GameServicesCallback
import game.services.sync.GameServicesManager
import game.services.sync.SignInListener
import game.services.sync.SyncErrorListener
import games.SyncMethod
import gl.screen.GlView
import shop.OnBoughtIABItemListener
import kotlinx.coroutines.Deferred
import java.util.Locale
import tracking.Tracker
import java.util.concurrent.Callable

/**
 * The game's activity: the GL view with its ScreenRender, and the services the screens use: ads,
 * surveys, purchases, Play Games (sign-in, leaderboards, cloud save) and the feedback form.
 */
class MainActivity : Activity(), BillingController.BillingListener, CloudSyncHost, SignInListener,
    SyncErrorListener, ContactFormView.InquirySubmitter, MyTextViewListener, OnBoughtIABItemListener,
    SyncCloudDialog.OnSyncCloudUserListener {

    @JvmField
    var _screenRender: ScreenRender? = null
    /**
     * The three lateinit fields are set in onCreate; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var glView: GlView
    lateinit var billingController: BillingController
    lateinit var gameServices: GameServicesManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate")
        // The screens read their texts in the saved language, else the device's (app_locale).
        val config = Configuration(resources.configuration)
        // A code with an underscore, such as "pt_BR", is turned into the "pt-BR" form that
        // forLanguageTag reads.
        config.setLocale(Locale.forLanguageTag(Language.fromSavedOrResources(this).info.code.replace('_', '-')))
        // Both the activity's and the application's resources get the locale, so texts loaded
        // through either context are in the same language.
        for (res in listOf(resources, application.resources)) res.updateConfiguration(config, res.displayMetrics)
        // The window flags are set before the content view; onWindowFocusChanged sets them again
        // later.
        DateFormatter.applyWindowSettings(this)
        setContentView(R.layout.activity_main)
        // The splash stores its measured view size in numberPair; when that is null, the display's
        // full pixel size is used.
        val size = App.instance.numberPair ?: Pair(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)

        // PrK1_I counts the starts of the game's activity: the review is asked from the third on.
        Pref.putInt("PrK1_I", Pref.getInt("PrK1_I", 0) + 1)
        // Loads the sound effects; releaseSounds in onDestroy frees them.
        buildSounds(this)
        // The render must exist before the ads controller, because the banner, interstitial and
        // reward settings all take the countdown dialog's deferred from it.
        val render = ScreenRender(this, size.first, size.second)
        _screenRender = render
        App.instance.adsController = AdsController(this, adnConfig(render.countdownDialog.countdownDeferred))
        LogHolder.logger = App.instance.propertyData
        // The callback given here shows the app_survey_unavailable message through AdsManager.
        App.instance.theoremReach = SurveyManager(this, SURVEY_API_KEY, getString(R.string.app_survey_navigation_bar),
            AdUnits.REWARD_TEXT_FACTORY, Callback { AdsManager.showForLevel(R.string.app_survey_unavailable) })

        glView = GlView(this, render)
        // Index 0 puts the GL view first among mainFrame's children, so any other child of
        // mainFrame draws above it.
        findViewById<FrameLayout>(R.id.mainFrame)!!.addView(glView, 0)

        billingController = BillingController(this, this)
        val repository = billingController.repository
        // The repository is the client's purchases listener, and enablePendingPurchases is
        // required before build succeeds. The connection started next is what onResume checks with
        // isReady before it queries purchases.
        repository.playStoreBillingClient = BillingClient.newBuilder(application).setListener(repository).enablePendingPurchases().build()
        repository.connectToPlayBillingService()

        // The activity is passed as the first three arguments; SYNC_KEY names the snapshot that
        // holds the cloud save.
        gameServices = GameServicesManager(this, this, this, SYNC_KEY, CloudSyncSaveType(this))
        gameServices.leaderboards = leaderboards()
        // From here on, the dialog screen's game services, feedback, text viewer, purchase and
        // cloud sync dialogs call back into this activity.
        render.dialogScreen._gameServices = gameServices
        render.dialogScreen._feedbackListener = this
        render.dialogScreen._myTextViewListener = this
        render.dialogScreen._onBoughtIABItemListener = this
        render.dialogScreen.syncCloudDialog._onSyncCloudUserListener = this
        render.dialogScreen.syncConfirmDialog._onSyncCloudUserListener = this

        // The screen stays locked until the consent is known; then crash reports and analytics are
        // turned on, and BackgroundTask unlocks the screen.
        render.setScreenLock(true, false, null)
        val unlock = BackgroundTask(this)
        render.requestConsentInfo(Runnable { App.instance.initTracking(); unlock.run() }, false)
    }

    /**
     * The ad networks' settings; the networks' own ids are not in the first commit, nor are the
     * rules ("<suffix>:<package>,..", read from countryCode) that pick another ad config file.
     */
    private fun adnConfig(countdown: () -> Deferred<Boolean>) = AdnConfig(
        handler = null, testMode = false, debugMode = false, sdkVersion = APP_VERSION, packageName = packageName,
        userAgent = System.getProperty("http.agent"), configDataRaw = "", countryCode = "",
        gameId = GAME_ID, maxCount = 2,
        saveJewel = AdUnits.REWARD_TEXT_FACTORY, getLife = AdUnits.HINT_COUNTER_PROVIDER, getTokenCache = AdUnits.FIREBASE_ID_PROVIDER,
        adnList = AdUnits.AD_NETWORKS,
        bannerConfig = Pair(AdUnits.FULL_MEDIATION_UNITS, countdown),
        interstitialConfig = Pair(AdUnits.WATERFALL_UNITS, countdown),
        rewardConfig = Pair(AdUnits.ALT_UNITS, countdown),
        storage = Pair("", AdUnits.WATERFALL_TAGGED_UNITS),
        credentials = AppCredentials("", ""),
        taskFactory = Pair("", AdUnits.SKIPPABLE_UNITS),
        eventLogger = Pair("", AdUnits.HOUSE_AD_UNITS),
        tracker = Tracker("", "", "")
    )

    /**
     * Maps each leaderboard's string resource id to the callable that yields its score. The cast
     * is not checked at run time, so a callable that returns something other than Int fails only
     * where its result is used as an Int.
     */
    private fun leaderboards() = SparseArray<Callable<Int>>().apply {
        @Suppress("UNCHECKED_CAST")
        fun add(id: Int, score: Callable<*>) = put(id, score as Callable<Int>)
        // Eight boards are registered: levels 01, 02 and 10 to 15.
        add(R.string.leaderboard_level_01, Level01Callable.INSTANCE)
        add(R.string.leaderboard_level_02, Level02Callable.INSTANCE)
        add(R.string.leaderboard_level_10, Level10Callable.INSTANCE)
        add(R.string.leaderboard_level_11, Level11Callable.INSTANCE)
        add(R.string.leaderboard_level_12, Level12Callable.INSTANCE)
        add(R.string.leaderboard_level_13, Level13Callable.INSTANCE)
        add(R.string.leaderboard_level_14, Level14Callable.INSTANCE)
        add(R.string.leaderboard_level_15, Level15Callable.INSTANCE)
    }

    /**
     * Runs after onCreate and on every return to the game, including the return from the purchase
     * flow and from the sign-in screen.
     */
    override fun onResume() {
        super.onResume()
        glView.onResume()
        App.instance.adsController.onResume(this)
        App.instance.propertyData.verifyAdsStopTimeOnResume()
        // Owned purchases are picked up here, after a purchase flow too.
        if (billingController.repository.playStoreBillingClient.isReady) billingController.repository.queryPurchasesAsync()
        // The render is told it is no longer paused, and BackgroundTask then runs with it on a new
        // thread, off the main thread.
        _screenRender?.let { it.onActivityPause(false); Thread(BackgroundTask(it)).start() }
        // A silent sign-in is tried only when auto sign-in is on and no account is signed in.
        if (gameServices.autoSignIn && !gameServices.isSignedIn()) gameServices.signInSilently2(0)
    }

    /**
     * Pauses in the reverse order of onResume, with super last.
     */
    override fun onPause() {
        glView.onPause()
        _screenRender?.onActivityPause(true)
        App.instance.adsController.onPause()
        super.onPause()
    }

    /**
     * The GL view is stopped, and in onDestroy destroyed, before super runs.
     */
    override fun onStop() {
        glView.stop()
        super.onStop()
    }

    override fun onDestroy() {
        glView.destroy()
        releaseSounds()
        super.onDestroy()
    }

    /**
     * The system can show the bars again while the window lacks focus, so the full-screen flags
     * are set each time focus comes back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) DateFormatter.applyWindowSettings(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The feedback form and the text viewer close before anything else: the first visible one
        // is hidden together with the keyboard, and the back press ends there.
        for (id in intArrayOf(R.id.feedbackView, R.id.textViewer)) {
            val overlay = findViewById<View>(id)!!
            if (overlay.visibility == View.VISIBLE) {
                DateFormatter.hideKeyboard(this)
                overlay.visibility = View.GONE
                return
            }
        }
        // Otherwise the render gets the press. The default action, which closes the activity, runs
        // only when the render returns false or there is no render.
        if (_screenRender?.onBackPressed() != true) super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The menu key is consumed only when the render handles it.
        if (keyCode == KeyEvent.KEYCODE_MENU && _screenRender?.onMenuKey() == true) return true
        return super.onKeyDown(keyCode, event)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Google sign-in started by the game services dialog.
            RC_SIGN_IN -> {
                // On a cancel the data is dropped, so the task fails, and GameServicesCallback
                // kind 0 then counts a failed attempt and disconnects.
                val result = GoogleSignIn.getSignedInAccountFromIntent(this, if (resultCode == RESULT_OK) data else null)
                // A successful sign-in turns auto sign-in on, so onResume signs in silently the
                // next time.
                if (result.isSuccessful) gameServices.updateAutoSignIn(true)
                result.addOnCompleteListener(GameServicesCallback(gameServices, 0))
            }
            // The account picker of the contact form: the chosen account fills in the e-mail.
            RC_ACCOUNT_PICKER -> {
                val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                // A cancelled picker, or a result without an account name, shows the failure
                // message instead.
                if (resultCode == RESULT_OK && name != null) {
                    findViewById<EditText>(R.id.emailEditText)!!.setText(name)
                } else {
                    AdsManager.showForLevel(R.string.app_failed_to_get_email_address)
                }
            }
        }
    }

    // ---- feedback form and text viewer ---------------------------------------------------------

    override fun setUp(inquiryType: ContactFormView.InquiryType?, callerCode: String?, codeMessage: String?) {
        // runOnUiThread lets the form be set up from any thread. A null type becomes FEEDBACK, and
        // null codes become empty strings.
        runOnUiThread { ContactFormView(this).setUp(inquiryType ?: ContactFormView.InquiryType.FEEDBACK, callerCode ?: "", codeMessage ?: "") }
    }

    override fun showText(title: String, url: String, requiredText: String) {
        runOnUiThread {
            val viewer = findViewById<View>(R.id.textViewer)!!
            findViewById<TextView>(R.id.textViewerTitle)!!.text = title
            val body = findViewById<TextView>(R.id.textViewerText)!!
            // The previous text is cleared before the viewer shows, and a tap anywhere on the
            // viewer hides it again.
            body.text = ""
            viewer.setOnClickListener { it.visibility = View.GONE }
            viewer.visibility = View.VISIBLE
            // HttpGetCallback fetches url and hands the result to NetworkMessageTask, which gets
            // the body view, the title and requiredText.
            HttpGetCallback(url, NetworkMessageTask(requiredText, this, title, body))
        }
    }

    // ---- purchases ------------------------------------------------------------------------------

    override fun onBuy(item: IapProduct) {
        val details = billingController.skuDetails[item.sku]
        // When no details are held for the sku, the error shows the contact message, then a new
        // line, then "no product " followed by the sku.
        if (details == null) {
            showError(getString(R.string.app_unknown_error_please_contact) + DateFormatter.RESPONSE_FOR_2_PREFIX + "no product " + item.sku)
            return
        }
        // The screen locks before the purchase flow starts; setProcessing(false) releases the
        // lock.
        setProcessing(true)
        billingController.repository.playStoreBillingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(details).build())
    }

    override fun setProcessing(inProcess: Boolean) {
        // runOnUiThread lets billing callbacks change the lock from any thread.
        runOnUiThread { _screenRender?.setScreenLock(inProcess, false, null) }
    }

    override fun showError(error: String) {
        AdsManager.showForPlacement(error)
    }

    override fun onItemPurchased(purchasedItem: IapProduct) {
        log("onItemPurchased $purchasedItem")
        purchasedItem.purchased = true
        AdsManager.showForLevel(R.string.app_thank_you)
        _screenRender?.mainMenu?.refreshSettings()
    }

    // ---- Play Games ------------------------------------------------------------------------------

    override fun showConflictDialog(cloudToLocal: String, localToCloud: String, cloudData: CloudSaveData) {
        _screenRender?.dialogScreen?.showSyncCloudDialog(cloudToLocal, localToCloud, cloudData)
    }

    /** The cloud save comes from a newer version of the game: the player is asked to update. */
    override fun downloadCloudData() {
        _screenRender?.dialogScreen?.showRequestUpdateDialog(getString(R.string.app_request_update))
    }

    override fun tryLockLoadScreen(lock: Boolean): Boolean {
        val render = _screenRender ?: return false
        // Returns false when there is no render, or when asked to lock a screen that is already
        // locked, so two loads cannot both take the lock; unlocking always goes through. For
        // example, two lock calls in a row return true and then false.
        if (lock && render.isScreenLocked) return false
        render.setScreenLock(lock, false, null)
        return true
    }

    override fun setSyncing(isOnSyncing: Boolean) {
        log("setSyncing $isOnSyncing")
        // The screen is unlocked whatever isOnSyncing is; the flag only reaches the log.
        runOnUiThread { _screenRender?.setScreenLock(false, false, null) }
    }

    /**
     * The player's answer to a cloud save conflict: the cloud's data replaces the device's (and is
     * recorded as synced), the device's data is uploaded, or neither for now.
     */
    override fun onSync(method: SyncMethod, container: CloudSaveData) {
        log("onSync $method")
        // The download latch stops processing first, whatever the answer is.
        gameServices.downloadLatch.setProcessing2(false)
        when (method) {
            SyncMethod.CLOUD_TO_LOCAL -> {
                // storage!! throws when the manager has no storage.
                if (gameServices.storage!!.matchesLocal(container)) {
                    gameServices.commitPrefLong("updateTime", container.updateTime)
                    GameServicesManager.GpgsPrefs.commit(this, "updateUUID", container.updateUUID)
                }
                gameServices.syncInProgress = false
                // The level screen and the main menu refresh on the UI thread to show the loaded
                // data.
                _screenRender?.let { runOnUiThread { it.levelScreen.refresh(); it.mainMenu.refreshSettings() } }
            }
            // syncInProgress is left as it is here, unlike with the other two answers.
            SyncMethod.LOCAL_TO_CLOUD -> gameServices.startBackgroundTask()
            SyncMethod.NOT_NOW -> gameServices.syncInProgress = false
        }
    }

    // The open game services dialog follows at once (onConnected comes before isSignedIn holds).
    override fun onConnected() = log("games: connected").also { _screenRender?.dialogScreen?.gameServicesDialog?.update(true) }

    override fun onDisconnected() = log("games: disconnected").also { _screenRender?.dialogScreen?.gameServicesDialog?.update(false) }

    override fun onError(exceptionString: String) = AdsManager.showForPlacement(exceptionString)

    override fun onSyncError(exceptionString: String, errorCode: Int, exception: Exception?) {
        log("onSyncError $errorCode $exceptionString")
        // Any screen lock held for the sync is released before the message shows.
        runOnUiThread { _screenRender?.setScreenLock(false, false, null) }
        AdsManager.showForPlacement(exceptionString)
    }

    private fun log(message: String) = AppLogger.log2(LogLevel.INFO, "MainActivity", message)

    companion object {
        // These request codes are matched in onActivityResult. They differ from
        // GameServicesCallback's RC_LEADERBOARD_UI (9004), whose result returns to this activity
        // as well.
        const val RC_SIGN_IN = 9001
        const val RC_ACCOUNT_PICKER = 1012

        /** Name of the saved game (snapshot) that holds the cloud save. */
        const val SYNC_KEY = "CloudSave"

        /** The game's id and version in the ad config file names, as in the feedback app id "A_ESP1.1103". */
        const val GAME_ID = "A_ESP1"
        // Also given as sdkVersion in adnConfig.
        const val APP_VERSION = "1103"

        /** TheoremReach key of the app; the first commit holds none. */
        const val SURVEY_API_KEY = ""
    }
}
