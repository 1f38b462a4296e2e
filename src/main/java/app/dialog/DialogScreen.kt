/*
 * Hosts every modal dialog of the game as parts of one screen layer: it builds them, wires each
 * one's button handler and disappear handler, and offers show methods that fill a dialog and slide
 * it in. A show method sets isShowing so the layer draws and takes touches. The dialog's click
 * listener then changes wallet, preference or game state and calls dismiss. The disappear listener
 * opens a follow-up dialog, runs a queued task, or hides the layer through closeScreen or
 * closeScreenUnlessInGame once no dialog is visible. The host gets numbered events through
 * sendEvent, and the lateinit listeners must be assigned before any dialog is pressed.
 */
package app.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import ads.mediation.AdsController as AdsVolume
import ads.mediation.RewardJewelCounter
import app.MyTextViewListener
import app.screen.SkipLevelTask
import app.OnAdsListener
import app.screen.ActionRunnable
import app.screen.ReviewSettingPref as ReviewPrefs
import app.ShowClearedDialogTask
import app.screen.AdsManager as Toaster
import game.services.sync.CloudSaveData as CloudGameDataContainer
import com.talderix.FirebaseLog
import com.talderix.FirebaseToken
import com.talderix.MyFatalException
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.AnalyticsEvent
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.AppSettings as AppChoices
import com.talderix.easysudokupro.core.Pref
import com.talderix.easysudokupro.core.ConsentState as ReviewState
import com.talderix.firebase.AppLogger as FirebaseAnalyticsSender
import compensation.CrashCompensation
import app.settings2.RemoteConfig
import control.GameEngineControl
import app.game.Zone2 as OnControlGameEngineListener
import control.OnControlGameListener
import control.OnESCAutoPencilmarkConfirmListener
import app.logging.LoggerHolder as Debug
import app.ui.GlTouchTarget as BaseDialog
import app.solver.PuzzleRecord
import app.feedback.ContactFormView
import app.graphics.GlRenderer as FontScale
import app.sudoku.StarLevel as ClearState
import app.sudoku.DigitColor as GameChoices
import app.sudoku.GameState
import app.sudoku.MarkerMode
import app.sudoku.GameKind as PuzzleType
import app.sudoku.Confirmation as WipMode
import game.services.sync.GameServicesManager as GameServices
import games.SyncMethod
import app.housead.HouseAd as HouseAds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import app.locale.Language as Lang
import app.gamelevel.BaseGameLevel as GameLevel
import app.log.LogLevel
import app.text.Anchor as Direction
import app.font.FontScript as NumericType
import app.ui.event.ActionListener as OnPartsClickListener
import app.screen.GlScreen as BaseScreen
import app.property.IapProduct as IabItem
import shop.OnBoughtIABItemListener
import app.property.ItemKind as ShopItem
import app.property.PropertyData as Wallet
import app.sound.ButtonSoundListener as ClickSound
import app.sound.SoundEffect as SoundSetting
import app.sound.DialogSoundListener as TouchSound
import theoremreach.com.theoremreach.TheoremReach
import app.dialog.GameDialogListener as DialogController
import util.Octuple
import app.util.DateFormatter as StringUtil
import java.util.Locale
import app.housead.AssetLoader
import app.prefs.AbstractSharedPref
import app.sound.VolumeLevel
import app.survey.SurveyManager
import app.ui.BaseView
import app.ui.event.InputHandler
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import app.dialog.LivesDialogScreen as LifeDialog
import app.dialog.DialogType as Referrer
import kotlin.random.Random

/**
 * Takes the font, numeral style, language and screen size shared by the dialogs; statusBarH is
 * subtracted from the height given only to the stop-ads, jewel shop and purchased dialogs.
 */
class DialogScreen(
    activity: Activity,
    typeface: Typeface,
    numericType: NumericType,
    lang: Lang,
    screenW: Int,
    screenH: Int,
    statusBarH: Int
) : BaseScreen(activity), DialogController {

    /**
     * Host callbacks are lateinit, so a handler that reaches one before the host assigns it throws
     * UninitializedPropertyAccessException instead of doing nothing.
     */
    lateinit var _feedbackListener: ContactFormView.InquirySubmitter
    lateinit var _myTextViewListener: MyTextViewListener
    lateinit var _onControlGameListener: OnControlGameListener
    lateinit var _onControlGameEngineListener: OnControlGameEngineListener
    /**
     * Work to run once the game parts finish sliding out. The cleared and pausing handlers fill
     * it, and onGamePartsFrameOut takes it, clears it and runs it.
     */
    var _onGamePartsFrameOutTask: Runnable? = null
    lateinit var _gameEngineControl: GameEngineControl
    /**
     * Asked by the auto pencilmark dialog's disappear handler; the return of onConfirmed decides
     * whether the layer stays up.
     */
    lateinit var _onESCAutoPencilmarkConfirmListener: OnESCAutoPencilmarkConfirmListener
    lateinit var _onAdsListener: OnAdsListener
    lateinit var _onBoughtIABItemListener: OnBoughtIABItemListener
    /**
     * The manager used by the settings, free jewel and game services handlers; the settings path
     * also hands it to the game services dialog.
     */
    lateinit var _gameServices: GameServices
    /**
     * Continuation filled by showAdsWithoutContinueDialog and by the interstitial path of
     * showClearedDialog; the ads-without-continue disappear handler runs it once and then nulls
     * it.
     */
    var _showClearedDialogTask: Runnable? = null

    /**
     * Each dialog is built once in init and kept for the screen's life; the show methods only
     * refill and reopen these instances.
     */
    val syncCloudDialog: SyncCloudDialog
    val syncConfirmDialog: SyncConfirmDialog
    val requestUpdateDialog: RequestUpdateDialog
    val purchasedDialog: PurchasedDialog
    val messageDialog: MessageDialog
    val quitDialog: QuitDialog
    val houseAdDialog: HouseAdDialog
    val settingDialog: SettingDialog
    val languageDialog: LanguageDialog
    val choiceDialog: ChoiceDialog
    val adsVolumeDialog: AdsVolumeDialog
    val stopAdsDialog: StopAdsDialog
    val adsWithoutContinueDialog: AdsWithoutContinueDialog
    @JvmField val guideDialog: GuideDialog
    val playDialog: PlayDialog
    val clearedDialog: ClearedDialog
    val pausingDialog: PausingDialog
    val quitGameDialog: QuitGameDialog
    val crashRemoverDialog: CrashRemoverDialog
    val mistakeRemoverDialog: MistakeRemoverDialog
    val autoPencilmarkDialog: AutoPencilmarkDialog
    val noticeDialog: NoticeDialog
    val reviewBumperDialog: ReviewBumperDialog
    val reviewDialog: ReviewDialog
    val reviewFeedbackDialog: ReviewFeedbackDialog
    val lifeDialog: LifeDialog
    val itemShopDialog: ItemShopDialog
    val jewelShopDialog: JewelShopDialog
    val freeJewelDialog: FreeJewelDialog
    val apologiseDialog: ApologiseDialog
    val gameServicesDialog: GameServicesDialog

    /** Whether a dialog is up: the layer shows and takes touches. */
    var isShowing: Boolean by ::busy

    /**
     * init builds 31 dialogs, registers them as parts, then gives every one a click listener and
     * most of them a DialogListener; every dialog gets ClickSound and TouchSound for press
     * feedback.
     */
    init {
        // One text size for all dialogs, from fitTextSize for this typeface at a height of 140.
        val dialogSize = FontScale.of(typeface, 140f)
        // The remaining dialogs are built in the background while the ones below are created here.
        val firstDialogs = CoroutineScope(Dispatchers.Default).async {
            // Each of the three background jobs packs eight dialogs into an Octuple so they come
            // back as one value; the fields are unpacked from first to eighth further down.
            Octuple(
                SettingDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                LanguageDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                ChoiceDialog(activity, typeface, dialogSize, lang, screenW, screenH, numericType).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                AdsVolumeDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                StopAdsDialog(activity, typeface, dialogSize, lang, screenW, screenH - statusBarH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                AdsWithoutContinueDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                GuideDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                PlayDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                }
            )
        }
        val secondDialogs = CoroutineScope(Dispatchers.Default).async {
            Octuple(
                ClearedDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                PausingDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                QuitGameDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                CrashRemoverDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                MistakeRemoverDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                AutoPencilmarkDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                NoticeDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                ReviewBumperDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                }
            )
        }
        val thirdDialogs = CoroutineScope(Dispatchers.Default).async {
            Octuple(
                ReviewDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                ReviewFeedbackDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                LifeDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                ItemShopDialog(activity, typeface, dialogSize, lang, screenW, screenH, numericType).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                JewelShopDialog(activity, typeface, dialogSize, lang, screenW, screenH - statusBarH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                FreeJewelDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                ApologiseDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                },
                GameServicesDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
                    it.onClickListener = ClickSound
                    it.onTouchListener = TouchSound
                }
            )
        }
        // These seven dialogs are built on the calling thread while the three jobs run on
        // Dispatchers.Default, so construction overlaps.
        syncCloudDialog = SyncCloudDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
            it.onClickListener = ClickSound
            it.onTouchListener = TouchSound
        }
        syncConfirmDialog = SyncConfirmDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
            it.onClickListener = ClickSound
            it.onTouchListener = TouchSound
        }
        requestUpdateDialog = RequestUpdateDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
            it.onClickListener = ClickSound
            it.onTouchListener = TouchSound
        }
        purchasedDialog = PurchasedDialog(activity, typeface, dialogSize, lang, screenW, screenH - statusBarH).also {
            it.onClickListener = ClickSound
            it.onTouchListener = TouchSound
        }
        messageDialog = MessageDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
            it.onClickListener = ClickSound
            it.onTouchListener = TouchSound
        }
        quitDialog = QuitDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
            it.onClickListener = ClickSound
            it.onTouchListener = TouchSound
        }
        houseAdDialog = HouseAdDialog(activity, typeface, dialogSize, lang, screenW, screenH).also {
            it.onClickListener = ClickSound
            it.onTouchListener = TouchSound
        }
        // runBlocking holds the constructor until each job is done, so every val is assigned
        // before init goes on; an exception thrown by a dialog constructor inside a job is
        // rethrown here by await.
        val first = runBlocking { firstDialogs.await() }
        val second = runBlocking { secondDialogs.await() }
        val third = runBlocking { thirdDialogs.await() }
        settingDialog = first.first
        languageDialog = first.second
        choiceDialog = first.third
        adsVolumeDialog = first.fourth
        stopAdsDialog = first.fifth
        adsWithoutContinueDialog = first.sixth
        guideDialog = first.seventh
        playDialog = first.eighth
        clearedDialog = second.first
        pausingDialog = second.second
        quitGameDialog = second.third
        crashRemoverDialog = second.fourth
        mistakeRemoverDialog = second.fifth
        autoPencilmarkDialog = second.sixth
        noticeDialog = second.seventh
        reviewBumperDialog = second.eighth
        reviewDialog = third.first
        reviewFeedbackDialog = third.second
        lifeDialog = third.third
        itemShopDialog = third.fourth
        jewelShopDialog = third.fifth
        freeJewelDialog = third.sixth
        apologiseDialog = third.seventh
        gameServicesDialog = third.eighth

        // Registers each dialog as a part of this screen; allDialogsClosed later checks the
        // screen's parts for any that is still visible.
        addDialog(settingDialog)
        addDialog(languageDialog)
        addDialog(choiceDialog)
        addDialog(adsVolumeDialog)
        addDialog(stopAdsDialog)
        addDialog(adsWithoutContinueDialog)
        addDialog(guideDialog)
        addDialog(playDialog)
        addDialog(clearedDialog)
        addDialog(pausingDialog)
        addDialog(quitGameDialog)
        addDialog(crashRemoverDialog)
        addDialog(mistakeRemoverDialog)
        addDialog(autoPencilmarkDialog)
        addDialog(noticeDialog)
        addDialog(reviewBumperDialog)
        addDialog(reviewDialog)
        addDialog(reviewFeedbackDialog)
        addDialog(lifeDialog)
        addDialog(itemShopDialog)
        addDialog(jewelShopDialog)
        addDialog(freeJewelDialog)
        addDialog(apologiseDialog)
        addDialog(gameServicesDialog)
        addDialog(syncCloudDialog)
        addDialog(syncConfirmDialog)
        addDialog(requestUpdateDialog)
        addDialog(purchasedDialog)
        addDialog(messageDialog)
        addDialog(quitDialog)
        addDialog(houseAdDialog)

        // One handler serves every settings button; the dialogs it shows directly and the settings
        // dialog itself slide from the bottom.
        settingDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.BOTTOM
            when (component) {
                settingDialog.closeButton -> settingDialog.dismiss(dialogFrom)
                // Help only passes event 11 to the host; nothing in the dialog changes.
                settingDialog.helpButton -> sendEvent(11)
                // Privacy and terms open their URL string resource with ACTION_VIEW. The start
                // goes through App.instance() rather than an activity, which is why the intent
                // carries FLAG_ACTIVITY_NEW_TASK. Any failure, such as no app to handle the link,
                // is logged and shown as a network toast.
                settingDialog.privacyPolicyButton -> {
                    val url = stringOf(this, R.string.app_privacy_url)
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        App.instance().startActivity(intent)
                    } catch (e: Exception) {
                        FirebaseAnalyticsSender.logException(e)
                        Toaster.show(R.string.app_network_unavailable)
                    }
                }

                settingDialog.termsButton -> {
                    val url = stringOf(this, R.string.app_terms_url)
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        App.instance().startActivity(intent)
                    } catch (e: Exception) {
                        FirebaseAnalyticsSender.logException(e)
                        Toaster.show(R.string.app_network_unavailable)
                    }
                }

                // Licenses go to the text viewer listener with a title, a remote text address and
                // a marker string, passed as they stand.
                settingDialog.licensesButton -> _myTextViewListener.showText(
                    context.getString(R.string.app_open_source_licenses),
                    "https://www.app-vendor.example/apps/open_source_licenses.txt",
                    "The following sets forth attribution notices"
                )

                // The toggle flips the dialog's flag, persists it under PrK1_G and sends event 5;
                // showSettingDialog sets the flag again from its boolValue argument on each open.
                settingDialog.featureToggleButton -> {
                    settingDialog.featureEnabled = !settingDialog.featureEnabled
                    Pref.Companion.putBoolean("PrK1_G", settingDialog.featureEnabled)
                    sendEvent(5)
                }

                settingDialog.restartButton -> sendEvent(6)
                settingDialog.contactButton -> _feedbackListener.onFeedback(ContactFormView.InquiryType.CONTACT, "A", "")
                // The current language is stored as both the selection and the original, so the
                // language dialog's disappear handler can tell whether the user changed anything.
                settingDialog.languageButton -> {
                    val dialog = languageDialog
                    dialog.selectedLang = Lang.current(dialog.context)
                    dialog.originalLang = dialog.selectedLang
                    dialog.prepare()
                    // Scroll so that the current language is near the top of the list.
                    var offset = -2
                    // offset starts at -2 and grows by one for each button before the match, so
                    // the button at index i scrolls to (i - 2) * 200: index 0 gives -400, index 2
                    // gives 0, index 5 gives 600. When no button matches, no scroll happens.
                    for (button in dialog.langButtons) {
                        if (button.lang == dialog.selectedLang) {
                            dialog.scrollTo(offset * 200f)
                            break
                        }
                        offset++
                    }
                    dialog.show(dialogFrom)
                }

                // Turns every do-not-show-again popup back on, both in memory and in preferences:
                // crash remover, mistake remover, sync confirm, notice and guide, plus both auto
                // pencilmark ask modes, which persist themselves through save.
                settingDialog.resetPopupsButton -> {
                    crashRemoverDialog.showAgain = true
                    Pref.Companion.putBoolean("PrKD", true)
                    mistakeRemoverDialog.showAgain = true
                    Pref.Companion.putBoolean("PrKE", true)
                    syncConfirmDialog.showAgain = true
                    Pref.Companion.putBoolean("PrKF", true)
                    AutoPencilmarkDialog.AskMode.OTHER.ask = true
                    AutoPencilmarkDialog.AskMode.CRBE.ask = true
                    AutoPencilmarkDialog.AskMode.CRBE.save()
                    AutoPencilmarkDialog.AskMode.OTHER.save()
                    noticeDialog.showAgain = true
                    Pref.Companion.putBoolean("PrK1_O", true)
                    guideDialog.showAgain = true
                    Pref.Companion.putBoolean("PrK1_M", true)
                    // popupsReset and the label tell the user the reset took place;
                    // showSettingDialog clears both the next time settings open.
                    settingDialog.popupsReset = true
                    settingDialog.resetPopupsText.setText(settingDialog.text(R.string.app_reseted_popups))
                    settingDialog.resetPopupsText.update()
                }

                // Flips timer visibility, relabels it, persists it under PrK1_B and sends event 4.
                settingDialog.timerButton -> {
                    settingDialog.timerInvisible = !settingDialog.timerInvisible
                    settingDialog.timerText.setText(settingDialog.text(if (settingDialog.timerInvisible) R.string.app_timer_invisible else R.string.app_timer_visible))
                    settingDialog.timerText.update()
                    Pref.Companion.putBoolean("PrK1_B", settingDialog.timerInvisible)
                    sendEvent(4)
                }

                // The choice dialog's message shrinks if needed to fit a width of 950, but never
                // grows past its current scale relative to baseScale.
                settingDialog.choiceButton -> {
                    val dialog = choiceDialog
                    // Example: fitScale 0.8 with the text at 0.9 of baseScale sets 0.8; fitScale
                    // 1.2 keeps the current 0.9.
                    val maxScale = BaseDialog.fitScale(dialog.messageText.text, dialog.messageText.textSize, 950f)
                    val scale = dialog.messageText.scale / dialog.baseScale
                    dialog.setTextScale(dialog.messageText, maxScale.coerceAtMost(scale))
                    dialog.messageText.update()
                    dialog.prepare()
                    dialog.show(dialogFrom)
                }

                // The game services dialog gets the screen's manager, is refreshed for the current
                // sign-in state and restarts its animation from frame 0.
                settingDialog.gameServicesButton -> {
                    gameServicesDialog._gameServices = _gameServices
                    gameServicesDialog.update(_gameServices.isSignedIn())
                    gameServicesDialog.frame = 0
                    gameServicesDialog.show(dialogFrom)
                }

                // Each press moves to the level that next() returns, saves it through
                // SoundSetting.set and shows that level's label.
                settingDialog.soundButton -> {
                    val next = SoundSetting.current.next()
                    SoundSetting.set(next)
                    settingDialog.soundText.setText(settingDialog.text(next.labelRes))
                    settingDialog.soundText.update()
                }

                // The ads volume dialog's mute and unmute buttons persist the choice and update
                // this dialog's label.
                settingDialog.adsVolumeButton -> {
                    adsVolumeDialog.prepare()
                    adsVolumeDialog.show(dialogFrom)
                }

                // House ads open with SettingDialog as the referrer, which ends up in the store
                // link and in the analytics event.
                settingDialog.houseAdButton -> houseAdDialog.open(Referrer.SettingDialog)
            }
        }
        // When settings slide away the layer hides only if no other dialog is still visible; most
        // dialogs below share this ending.
        settingDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreenUnlessInGame(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // OK saves the chosen language code under PrK1_A only when it differs from the language
        // the dialog opened with; a language button only moves the selection.
        languageDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            if (component == languageDialog.okButton) {
                val selected = languageDialog.selectedLang
                if (selected != null && selected != languageDialog.originalLang) {
                    Pref.Companion.Store.prefs.putString(App.instance(), "PrK1_A", selected.spec.code)
                }
                languageDialog.dismiss(Direction.BOTTOM)
            } else if (component is LanguageDialog.LangButton) {
                languageDialog.selectedLang = component.lang
            }
        }
        // Event 6 is sent only when the selection differs from the original; the settings, jewel
        // shop and message restart buttons send the same event.
        languageDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                if (languageDialog.selectedLang != languageDialog.originalLang) {
                    sendEvent(6)
                }
                closeScreenUnlessInGame(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Theme choice buttons apply and persist at once through AppChoices.select; game choice
        // buttons save through GameChoices; only close dismisses.
        choiceDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            if (component == choiceDialog.closeButton) {
                choiceDialog.dismiss(Direction.BOTTOM)
            } else if (component is ChoiceDialog.AppChoiceButton) {
                AppChoices.select(component.choice)
            } else if (component is ChoiceDialog.GameChoiceButton) {
                GameChoices.select(component.choice)
            }
        }
        choiceDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreenUnlessInGame(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Both buttons set the live muted flag, persist it under the ads volume preference key and
        // update the settings label so the two dialogs agree, then close.
        adsVolumeDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.BOTTOM
            if (component == adsVolumeDialog.muteButton) {
                val adsVolume = App.instance().adsVolume()
                adsVolume.muted = true
                AdsVolume.prefs.putBoolean(adsVolume.context, adsVolume.prefKey, true)
                settingDialog.updateAdsVolume(true)
                adsVolumeDialog.dismiss(dialogFrom)
            } else if (component == adsVolumeDialog.unmuteButton) {
                val adsVolume = App.instance().adsVolume()
                adsVolume.muted = false
                AdsVolume.prefs.putBoolean(adsVolume.context, adsVolume.prefKey, false)
                settingDialog.updateAdsVolume(false)
                adsVolumeDialog.dismiss(dialogFrom)
            }
        }
        adsVolumeDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreenUnlessInGame(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Each duration calls buyStopAds with an hour count and a price: 1 hour for 20, 8 for 120,
        // 24 for 180. A true result shows the purchased dialog with the hour count; false opens
        // the jewel shop.
        stopAdsDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            when (component) {
                stopAdsDialog.closeButton -> stopAdsDialog.dismiss(Direction.TOP)
                stopAdsDialog.oneHourButton -> if (App.instance().wallet().buyStopAds(1L, 20)) showPurchasedDialog(
                    ProductCatalog.ProductSku.STOP_ADS,
                    1
                ) else showJewelShopDialog(true)

                stopAdsDialog.eightHoursButton -> if (App.instance().wallet().buyStopAds(8L, 120)) showPurchasedDialog(
                    ProductCatalog.ProductSku.STOP_ADS,
                    8
                ) else showJewelShopDialog(true)

                stopAdsDialog.dayButton -> if (App.instance().wallet().buyStopAds(24L, 180)) showPurchasedDialog(
                    ProductCatalog.ProductSku.STOP_ADS,
                    24
                ) else showJewelShopDialog(true)
            }
        }
        stopAdsDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreenUnlessInGame(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Close dismisses; continue without ads buys one hour for 20, as the stop-ads dialog does,
        // and opens the jewel shop when that fails; see ads requests an interstitial.
        adsWithoutContinueDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.BOTTOM
            when (component) {
                adsWithoutContinueDialog.closeButton -> {
                    log("AdsWithoutContinueDialog.CLOSE_BUTTON_COMPONENT_ID onClick")
                    adsWithoutContinueDialog.dismiss(dialogFrom)
                }

                adsWithoutContinueDialog.continueWithoutAdsButton -> {
                    log("AdsWithoutContinueDialog.CONTINUE_WO_ADS_BUTTON_COMPONENT_ID onClick")
                    if (App.instance().wallet().buyStopAds(1L, 20)) adsWithoutContinueDialog.dismiss(dialogFrom) else showJewelShopDialog(true)
                }

                adsWithoutContinueDialog.seeAdsButton -> {
                    log("AdsWithoutContinueDialog.SEE_ADS_BUTTON_COMPONENT_ID onClick")
                    _onAdsListener.showAdsInterstitial()
                    adsWithoutContinueDialog.isShowing = false
                }
            }
        }
        // On any way out, event 10 goes to the host and the queued continuation runs once; a
        // missing one is reported as fatal to the log instead of throwing.
        adsWithoutContinueDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                sendEvent(10)
                if (_showClearedDialogTask == null) {
                    FirebaseAnalyticsSender.logFatalException(MyFatalException("AdsWithoutContinueDialog#onDialogDisappeared() _showClearedDialogTask is null!!"))
                } else {
                    _showClearedDialogTask!!.run()
                }
                _showClearedDialogTask = null
            }

            override fun onDialogAppeared(parts: BaseDialog) {

            }
        }

        // The disappear handler reads result as 0 close, 1 skip, 2 tutorial; the checkbox only
        // flips showAgain, which is persisted on disappear.
        guideDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.TOP
            when (component) {
                guideDialog.showAgainCheckBox -> guideDialog.showAgain = !guideDialog.showAgain
                guideDialog.closeButton -> {
                    guideDialog.result = 0
                    guideDialog.dismiss(dialogFrom)
                }

                guideDialog.skipButton -> {
                    guideDialog.result = 1
                    guideDialog.dismiss(dialogFrom)
                }

                guideDialog.tutorialButton -> {
                    guideDialog.result = 2
                    guideDialog.dismiss(dialogFrom)
                }
            }
        }
        // The layer may close first, then the skip or tutorial task runs once and is cleared; a
        // missing task is only logged. showAgain is saved under PrK1_M on every close, whatever
        // the result.
        guideDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreenUnlessInGame(this@DialogScreen)
                if (guideDialog.result == 1) {
                    val task = guideDialog.skipTask
                    if (task != null) {
                        task.run()
                        guideDialog.skipTask = null
                    } else {
                        FirebaseAnalyticsSender.logException(MyFatalException("onDialogDisappeared Skip task is null!! Must NOT be null."))
                    }
                } else if (guideDialog.result == 2) {
                    val task = guideDialog.tutorialTask
                    if (task != null) {
                        task.run()
                        guideDialog.tutorialTask = null
                    } else {
                        FirebaseAnalyticsSender.logException(MyFatalException("onDialogDisappeared Tutorial task is null!! Must NOT be null."))
                    }
                }
                Pref.Companion.putBoolean("PrK1_M", guideDialog.showAgain)
            }

            override fun onDialogAppeared(parts: BaseDialog) {

            }
        }

        // Every button needs the level the dialog was opened for; when it is null the dialog
        // closes as if back had been pressed and the case is logged with the pressed part's id.
        playDialog.onChildClickListener = OnPartsClickListener { component, componentId ->
            val rollUpFrom = Direction.LEFT
            val keepTo = Direction.RIGHT
            val item = playDialog.gameLevel
            if (item != null) {
                if (component == playDialog.backButton) {
                    // Back rolls the dialog up to the left; the game buttons instead call playGame
                    // and then dismiss to the right.
                    playDialog.closeAction = 1
                    playDialog.dismiss(rollUpFrom)
                } else if (component == playDialog.playButton) {
                    // Play, explain and change puzzle start with WipMode.NO and wip with YES; the
                    // game itself starts only in the disappear handler through startSelectedGame,
                    // after the slide-out.
                    _onControlGameListener.playGame(item, WipMode.NO)
                    playDialog.log("click Play [GameLevel:${playDialog.gameLevel}/${playDialog.gameLevel?.clearState}]")
                    playDialog.closeAction = 2
                    playDialog.dismiss(keepTo)
                } else if (component == playDialog.wipButton) {
                    _onControlGameListener.playGame(item, WipMode.YES)
                    playDialog.log("click Wip [GameLevel:${playDialog.gameLevel}/${playDialog.gameLevel?.puzzleType}]")
                    playDialog.closeAction = 2
                    playDialog.dismiss(keepTo)
                } else if (component == playDialog.changePuzzleButton && App.instance().wallet().updateLives().lives < 1) {
                    // A change costs a heart: with none left the lives dialog opens over this one,
                    // and its OK brings this dialog back once a heart is there.
                    showLifeDialog(playDialog.fromGame, item)
                } else if (component == playDialog.changePuzzleButton) {
                    // A change spends a heart, stamped with the current time, before the new game
                    // is set up.
                    App.instance().wallet().markPuzzleChanged(System.currentTimeMillis())
                    _onControlGameListener.playGame(item, WipMode.NO)
                    playDialog.log("click ChangePuzzle [GameLevel:${playDialog.gameLevel}/${playDialog.gameLevel?.puzzleType}]")
                    playDialog.closeAction = 2
                    playDialog.dismiss(keepTo)
                } else if (component == playDialog.explainButton) {
                    _onControlGameListener.playGame(item, WipMode.NO)
                    playDialog.log("click Explain [GameLevel:${playDialog.gameLevel}/${playDialog.gameLevel?.puzzleType}]")
                    playDialog.closeAction = 2
                    playDialog.dismiss(keepTo)
                } else if (component is PlayDialog.ItemButton) {
                    // Item buttons open the item shop for that item over this dialog without
                    // sending event 9.
                    showItemShopDialog(component.item, false)
                }
            } else {
                playDialog.closeAction = 1
                playDialog.dismiss(rollUpFrom)
                FirebaseAnalyticsSender.logException(MyFatalException("PlayDialog.gameLevel is null!! componentId:$componentId"))
            }
        }
        playDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                // 1: closed with back, 2: a game was chosen
                when (playDialog.closeAction) {
                    1 -> {
                        sendEvent(1)
                        // After back, isShowing is cleared directly rather than through
                        // closeScreen, so event 1 is sent and neither event 8 nor 10.
                        this@DialogScreen.isShowing = false
                    }

                    2 -> {
                        // The game starts only after the dialog has finished disappearing, using
                        // the level passed to playGame by the click handler.
                        _onControlGameListener.startSelectedGame()
                    }
                }
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Back, next and retry each queue a task for onGamePartsFrameOut and dismiss; replay
        // restarts the clear animation from frame 0; the house ad opens with ClearedDialog as
        // referrer.
        clearedDialog.onChildClickListener = OnPartsClickListener { component, componentId ->
            val dialogFrom = Direction.LEFT
            if (component == clearedDialog.backButton) {
                _onGamePartsFrameOutTask = GameFrameOutTask(this, 0)
                clearedDialog.dismiss(Direction.RIGHT)
            } else if (component == clearedDialog.replayButton) {
                clearedDialog.animating = false
                clearedDialog.frame = 0
                clearedDialog.animating = true
            } else if (component == clearedDialog.houseAdButton) {
                houseAdDialog.open(Referrer.ClearedDialog)
            } else if (component == clearedDialog.nextButton) {
                val gameLevel = clearedDialog.gameLevel
                if (gameLevel != null) {
                    // With a null level the dialog stays open and nothing is queued; only a log
                    // entry is written.
                    _onGamePartsFrameOutTask = NextGameTask(this, gameLevel)
                    clearedDialog.dismiss(dialogFrom)
                } else {
                    FirebaseAnalyticsSender.logException(MyFatalException("ClearedDialog.gameLevel is null!!. componentId: $componentId"))
                }
            } else if (component == clearedDialog.retryButton) {
                val gameLevel = clearedDialog.gameLevel
                if (gameLevel != null) {
                    _onGamePartsFrameOutTask = RetryGameTask(gameLevel, this)
                    clearedDialog.dismiss(dialogFrom)
                } else {
                    FirebaseAnalyticsSender.logException(MyFatalException("ClearedDialog.gameLevel is null!!. componentId: $componentId"))
                }
            }
            // Runs after every click on this dialog, whichever part: lives are refreshed and a
            // count below 1 is logged.
            App.instance().wallet().updateLives()
            if (Wallet.lifeStatus.lives < 1) {
                FirebaseAnalyticsSender.logException(MyFatalException("ClearedDialog onClick but Life < 1"))
            }
        }
        // Any dismissal of the cleared dialog ends the game through finishGame; the queued task is
        // run separately by onGamePartsFrameOut.
        clearedDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                _onControlGameListener.finishGame()
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Resume and close return to the game; quit stacks the quit-game confirmation on top with
        // an opaque backdrop; save and exit sets PAUSING, stops the timer, saves, queues
        // GameFrameOutTask(this, 1) and dismisses with exiting set.
        pausingDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.BOTTOM
            if (component == pausingDialog.resumeButton) {
                pausingDialog.exiting = false
                pausingDialog.dismiss(dialogFrom)
            } else if (component == pausingDialog.quitButton) {
                quitGameDialog.prepare()
                quitGameDialog.backdrop.alpha = 1f
                quitGameDialog.show(dialogFrom)
            } else if (component == pausingDialog.saveAndExitButton) {
                _onControlGameEngineListener.setState(GameState.PAUSING, System.currentTimeMillis())
                _onControlGameEngineListener.stopTimer()
                _onControlGameEngineListener.saveGame()
                _onGamePartsFrameOutTask = GameFrameOutTask(this, 1)
                pausingDialog.exiting = true
                pausingDialog.dismiss(dialogFrom)
            } else if (component == pausingDialog.closeButton) {
                pausingDialog.exiting = false
                pausingDialog.dismiss(dialogFrom)
            }
        }
        // exiting picks between ending the game and only closing the layer, so every button sets
        // it before calling dismiss.
        pausingDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                if (pausingDialog.exiting) {
                    _onControlGameListener.finishGame()
                } else {
                    closeScreenUnlessInGame(this@DialogScreen)
                }
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Yes quits through the engine and records confirmed; the disappear handler then closes
        // the pause dialog under it as well.
        quitGameDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.BOTTOM
            if (component == quitGameDialog.yesButton) {
                _gameEngineControl.quitGame()
                quitGameDialog.confirmed = true
                quitGameDialog.dismiss(dialogFrom)
            } else if (component == quitGameDialog.noButton) {
                quitGameDialog.confirmed = false
                quitGameDialog.dismiss(dialogFrom)
            }
        }
        // Only a confirmed quit dismisses the pause dialog, with exiting false, so its own handler
        // closes the layer rather than calling finishGame.
        quitGameDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                if (quitGameDialog.confirmed) {
                    pausingDialog.exiting = false
                    pausingDialog.dismiss(Direction.BOTTOM)
                }
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Use and cancel record the choice, dismiss and persist the checkbox state under PrKD; the
        // checkbox alone only flips showAgain in memory.
        crashRemoverDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.TOP
            if (component == crashRemoverDialog.useButton) {
                crashRemoverDialog.use = true
                crashRemoverDialog.dismiss(dialogFrom)
                Pref.Companion.putBoolean("PrKD", crashRemoverDialog.showAgain)
            } else if (component == crashRemoverDialog.cancelButton) {
                crashRemoverDialog.use = false
                crashRemoverDialog.dismiss(dialogFrom)
                Pref.Companion.putBoolean("PrKD", crashRemoverDialog.showAgain)
            } else if (component == crashRemoverDialog.showAgainCheckBox) {
                crashRemoverDialog.showAgain = !crashRemoverDialog.showAgain
            }
        }
        // The use choice and the target stored by showCrashRemoverDialog go to the engine, in this
        // order, whichever button closed the dialog.
        crashRemoverDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                _onControlGameEngineListener.useCrashRemover(crashRemoverDialog.use, true)
                _onControlGameEngineListener.setCrashRemoverTarget(crashRemoverDialog.targetX, crashRemoverDialog.targetY, true)
                closeScreenUnlessInGame(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        mistakeRemoverDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.TOP
            if (component == mistakeRemoverDialog.useButton) {
                mistakeRemoverDialog.use = true
                // Use marks every cell that is empty but not yet flagged, counting each in
                // removedCount and setting changed. The arrays are indexed together, so
                // _mistakeArray must be at least as long as _emptyArray. Example: mistakes [F, T,
                // F] and empty [T, T, F] flip index 0 only and add 1.
                for (i in mistakeRemoverDialog._emptyArray.indices) {
                    val mistakes = mistakeRemoverDialog._mistakeArray
                    if (!mistakes[i] && mistakeRemoverDialog._emptyArray[i]) {
                        mistakes[i] = true
                        mistakeRemoverDialog.removedCount++
                        mistakeRemoverDialog.changed = true
                    }
                }
                mistakeRemoverDialog.dismiss(dialogFrom)
                Pref.Companion.putBoolean("PrKE", mistakeRemoverDialog.showAgain)
            } else if (component == mistakeRemoverDialog.cancelButton) {
                mistakeRemoverDialog.use = false
                mistakeRemoverDialog.dismiss(dialogFrom)
                Pref.Companion.putBoolean("PrKE", mistakeRemoverDialog.showAgain)
            } else if (component == mistakeRemoverDialog.showAgainCheckBox) {
                mistakeRemoverDialog.showAgain = !mistakeRemoverDialog.showAgain
            }
        }
        // On any close the engine gets refreshBoard, the use flag and a CheckResult built from the
        // dialog's fields, then the layer is hidden directly, without an event.
        mistakeRemoverDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                _onControlGameEngineListener.refreshBoard()
                _onControlGameEngineListener.useMistakeRemover(mistakeRemoverDialog.use, true)
                _onControlGameEngineListener.setMistakeRemoverResult(
                    PuzzleRecord.CheckResult(
                        mistakeRemoverDialog.changed,
                        mistakeRemoverDialog.limit,
                        mistakeRemoverDialog.removedCount,
                        mistakeRemoverDialog._mistakeArray
                    )
                )
                this@DialogScreen.isShowing = false
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Yes and no store the answer and persist the current ask mode; the checkbox flips that
        // mode's ask flag, which lasts only once a later yes or no saves it.
        autoPencilmarkDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.TOP
            if (component == autoPencilmarkDialog.yesButton) {
                autoPencilmarkDialog.confirmed = true
                autoPencilmarkDialog.dismiss(dialogFrom)
                autoPencilmarkDialog.askNextMode.save()
            } else if (component == autoPencilmarkDialog.noButton) {
                autoPencilmarkDialog.confirmed = false
                autoPencilmarkDialog.dismiss(dialogFrom)
                autoPencilmarkDialog.askNextMode.save()
            } else if (component == autoPencilmarkDialog.askAgainCheckBox) {
                autoPencilmarkDialog.askNextMode.ask = !autoPencilmarkDialog.askNextMode.ask
            }
        }
        autoPencilmarkDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                if (autoPencilmarkDialog.confirmed) {
                    // On yes the layer stays up when onConfirmed returns false and hides when it
                    // returns true; no calls onCanceled and always hides it.
                    this@DialogScreen.isShowing = !_onESCAutoPencilmarkConfirmListener.onConfirmed()
                } else {
                    _onESCAutoPencilmarkConfirmListener.onCanceled()
                    this@DialogScreen.isShowing = false
                }
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // OK closes and persists the checkbox under PrK1_O; the checkbox only flips in memory.
        noticeDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            if (component == noticeDialog.okButton) {
                noticeDialog.dismiss(Direction.TOP)
                Pref.Companion.putBoolean("PrK1_O", noticeDialog.showAgain)
            } else if (component == noticeDialog.showAgainCheckBox) {
                noticeDialog.showAgain = !noticeDialog.showAgain
            }
        }
        noticeDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreenUnlessInGame(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // star is read before this click is handled, so on a star press the log line reports the
        // earlier rating; analytics are sent only for submit and later, where it is current.
        reviewBumperDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.BOTTOM
            val star = reviewBumperDialog.stars
            if (component == reviewBumperDialog.submitButton) {
                // Five stars lead to the store review dialog; one to four lead to the feedback
                // dialog with the rating carried over. Star presses enable submit only while stars
                // is nonzero.
                if (star == 5) {
                    reviewDialog.prepare()
                    reviewDialog.show(dialogFrom)
                } else {
                    reviewFeedbackDialog.stars = star
                    reviewFeedbackDialog.prepare()
                    reviewFeedbackDialog.show(dialogFrom)
                }
            } else if (component == reviewBumperDialog.laterButton) {
                val pref = ReviewPrefs.prefs
                // The first later stores the current time under RevB, which showClearedDialog
                // compares with a week; once RevB is set, another later stores decline under RevA
                // instead.
                if (pref.getLong(App.instance(), "RevB", 0L) == 0L) pref.putLong(App.instance(), "RevB", System.currentTimeMillis()) else {
                    log("Review ReviewBumperDialog Prefs saved: ${ReviewState.DECLINE}")
                    pref.putString(App.instance(), "RevA", "decline")
                    FirebaseAnalyticsSender.logException(FirebaseLog("Review Prefs saved: decline"))
                }
                closeReviewDialogs(this)
            } else {
                when (component) {
                    reviewBumperDialog.star1Button -> {
                        reviewBumperDialog.stars = 1
                        reviewBumperDialog.starText.setText(reviewBumperDialog.text(R.string.app_star1))
                    }

                    reviewBumperDialog.star2Button -> {
                        reviewBumperDialog.stars = 2
                        reviewBumperDialog.starText.setText(reviewBumperDialog.text(R.string.app_star2))
                    }

                    reviewBumperDialog.star3Button -> {
                        reviewBumperDialog.stars = 3
                        reviewBumperDialog.starText.setText(reviewBumperDialog.text(R.string.app_star3))
                    }

                    reviewBumperDialog.star4Button -> {
                        reviewBumperDialog.stars = 4
                        reviewBumperDialog.starText.setText(reviewBumperDialog.text(R.string.app_star4))
                    }

                    reviewBumperDialog.star5Button -> {
                        reviewBumperDialog.stars = 5
                        reviewBumperDialog.starText.setText(reviewBumperDialog.text(R.string.app_star5))
                    }
                }
                reviewBumperDialog.submitButton.enable(reviewBumperDialog.stars != 0)
                reviewBumperDialog.starText.update()
            }
            log("Review bumper $star stars")
            // Only submit and later are reported, with the rating as a string under Star.
            if (component == reviewBumperDialog.submitButton || component == reviewBumperDialog.laterButton) {
                val params = LinkedHashMap<String, String>()
                params["Star"] = star.toString()
                AnalyticsEvent.REQUEST_Review.send(params)
            }
        }

        // OK opens this package's store page and records accept. When the start fails, the ask is
        // only postponed by setting RevB to now, and the dialogs stay open. Later postpones the
        // same way and closes; decline stores decline.
        reviewDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            var result: String? = null
            if (component == reviewDialog.okButton) {
                val appId = Pref.Companion.appId(App.instance())
                var opened = true
                try {
                    val marketUrl = App.instance().getString(R.string.market_intent) + appId
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    App.instance().startActivity(intent)
                } catch (e: Exception) {
                    FirebaseAnalyticsSender.logException(e)
                    Toaster.show(R.string.app_request_enable_playstore)
                    opened = false
                }
                if (opened) {
                    log("Review ReviewDialog Prefs saved: ${ReviewState.ACCEPT}")
                    ReviewPrefs.prefs.putString(App.instance(), "RevA", "accept")
                    FirebaseAnalyticsSender.logException(FirebaseLog("Review Prefs saved: accept"))
                    closeReviewDialogs(this)
                    result = "OK"
                } else {
                    ReviewPrefs.prefs.putLong(App.instance(), "RevB", System.currentTimeMillis())
                    result = "OK but cant go"
                }
            } else if (component == reviewDialog.laterButton) {
                ReviewPrefs.prefs.putLong(App.instance(), "RevB", System.currentTimeMillis())
                closeReviewDialogs(this)
                result = "Later"
            } else if (component == reviewDialog.declineButton) {
                log("Review ReviewDialog Prefs saved: ${ReviewState.DECLINE}")
                ReviewPrefs.prefs.putString(App.instance(), "RevA", "decline")
                FirebaseAnalyticsSender.logException(FirebaseLog("Review Prefs saved: decline"))
                closeReviewDialogs(this)
                result = "Decline"
            }
            // Every click is reported, including other parts, for which result stays null and is
            // sent as the text null.
            val params = LinkedHashMap<String, String>()
            params["GoPlayStore_5_Star"] = result.toString()
            AnalyticsEvent.REQUEST_Review.send(params)
        }

        // OK hands the rating to the feedback form with caller R followed by the star count, so
        // three stars give R3, then records accept; decline records decline. Both close all review
        // dialogs.
        reviewFeedbackDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            var result: String? = null
            if (component == reviewFeedbackDialog.okButton) {
                _feedbackListener.onFeedback(ContactFormView.InquiryType.FEEDBACK, "R" + reviewFeedbackDialog.stars, "")
                log("Review ReviewFeedbackDialog Prefs saved: ${ReviewState.ACCEPT}")
                ReviewPrefs.prefs.putString(App.instance(), "RevA", "accept")
                FirebaseAnalyticsSender.logException(FirebaseLog("Review Prefs saved: accept"))
                closeReviewDialogs(this)
                result = "OK"
            } else if (component == reviewFeedbackDialog.declineButton) {
                log("Review ReviewFeedbackDialog Prefs saved: ${ReviewState.DECLINE}")
                ReviewPrefs.prefs.putString(App.instance(), "RevA", "decline")
                FirebaseAnalyticsSender.logException(FirebaseLog("Review Prefs saved: decline"))
                closeReviewDialogs(this)
                result = "Decline"
            }
            val params = LinkedHashMap<String, String>()
            params["FeedBack"] = result.toString()
            AnalyticsEvent.REQUEST_Review.send(params)
        }

        // Close clears gameLevel, so the disappear handler ends in closeScreen; OK keeps it, so
        // the play dialog returns for that level.
        lifeDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.TOP
            if (component == lifeDialog.closeButton) {
                lifeDialog.gameLevel = null
                lifeDialog.dismiss(dialogFrom)
            } else if (component == lifeDialog.okButton) {
                lifeDialog.dismiss(dialogFrom)
            } else if (component == lifeDialog.buyButton) {
                val wallet = App.instance().wallet()
                // Five lives cost 80 jewels.
                val bought = synchronized(wallet) {
                    // The check and debit run under the wallet lock, so no other holder of that
                    // lock changes jewels between them. Example: 95 jewels become 15 with 5 lives;
                    // 79 jewels stay untouched and the jewel shop opens.
                    val jewels = wallet.jewels
                    if (jewels >= 80) {
                        wallet.jewels = jewels - 80
                        wallet.lifeCount = 5
                        wallet.lifeTime = System.currentTimeMillis()
                        wallet.save()
                        true
                    } else {
                        false
                    }
                }
                if (bought) {
                    showPurchasedDialog(ProductCatalog.ProductSku.LIFE, 5)
                } else {
                    showJewelShopDialog(true)
                }
            } else if (component == lifeDialog.seeAdsButton) {
                log("SEE_ADS_BUTTON clicked. for life")
                // Requests the rewarded ad for a life; this dialog stays open.
                _onAdsListener.showRewardForLife()
            }
        }
        // With a level the play dialog reopens with clearedBefore false, so event 9 is not sent;
        // without one the layer closes through closeScreen.
        lifeDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                val gameLevel = lifeDialog.gameLevel
                if (gameLevel != null) {
                    showPlayDialog(gameLevel, false)
                } else {
                    closeScreen(this@DialogScreen)
                }
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Shop buttons charge the pack price in jewels (currency ordinal 0) or stars (ordinal 1)
        // and add the pack amount to the counter picked by the item ordinal, 0 to 3; prices and
        // amounts come from showItemShopDialog. A star shortfall shows a message instead of the
        // jewel shop.
        itemShopDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            if (component == itemShopDialog.closeButton) {
                sendEvent(10)
                itemShopDialog.dismiss(Direction.TOP)
            } else if (component is ItemShopDialog.ShopButton) {
                val item = component.item
                val currency = component.pack.currency.ordinal
                if (currency == 0) {
                    // Paid with jewels.
                    val wallet = App.instance().wallet()
                    val price = component.price
                    val amount = component.amount
                    // Balance check, debit, increment, save and purchase log all run under the
                    // wallet lock. Example: 100 jewels and a pack of 3 at 80 leave 20 jewels and
                    // add 3; with 70 jewels nothing changes and the jewel shop opens.
                    val bought = synchronized(wallet) {
                        val jewels = wallet.jewels
                        if (jewels >= price) {
                            wallet.jewels = jewels - price
                            when (item.ordinal) {
                                0 -> wallet.firstItemCount += amount
                                1 -> wallet.secondItemCount += amount
                                2 -> wallet.thirdItemCount += amount
                                3 -> wallet.fourthItemCount += amount
                            }
                            wallet.save()
                            wallet.logPurchase("Jewel", item, amount)
                            true
                        } else {
                            false
                        }
                    }
                    if (bought) {
                        showPurchasedDialog(item.purchasedItem, component.amount)
                    } else {
                        showJewelShopDialog(true)
                    }
                } else if (currency == 1) {
                    // Paid with stars.
                    val wallet = App.instance().wallet()
                    val price = component.price
                    val amount = component.amount
                    val bought = synchronized(wallet) {
                        val stars = wallet.stars
                        if (stars >= price) {
                            wallet.stars = stars - price
                            when (item.ordinal) {
                                0 -> wallet.firstItemCount += amount
                                1 -> wallet.secondItemCount += amount
                                2 -> wallet.thirdItemCount += amount
                                3 -> wallet.fourthItemCount += amount
                            }
                            wallet.save()
                            wallet.logPurchase("Star", item, amount)
                            true
                        } else {
                            false
                        }
                    }
                    if (bought) {
                        showPurchasedDialog(item.purchasedItem, component.amount)
                    } else {
                        showMessageDialog(MessageDialog.Contents.LACK_OF_STAR, "")
                    }
                }
            }
        }
        itemShopDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreenUnlessInGame(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Remove ads and jewel buttons hand the product to the billing listener; restart sends
        // event 6; free jewels opens that dialog over the shop.
        jewelShopDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            if (component == jewelShopDialog.closeButton) {
                jewelShopDialog.dismiss(Direction.TOP)
            } else if (component == jewelShopDialog.removeAdsButton) {
                _onBoughtIABItemListener.onBuy(IabItem.REMOVE_ADS)
            } else if (component == jewelShopDialog.restartButton) {
                sendEvent(6)
            } else if (component == jewelShopDialog.freeJewelButton) {
                showFreeJewelDialog(true)
            } else if (component is JewelShopDialog.JewelButton) {
                _onBoughtIABItemListener.onBuy(component.product.item)
            }
        }
        jewelShopDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreenUnlessInGame(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        freeJewelDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            if (component == freeJewelDialog.closeButton) {
                freeJewelDialog.dismiss(Direction.TOP)
            } else if (component == freeJewelDialog.loginBonusButton) {
                val context = this.context
                val networkAlive: Boolean
                // The network check also appears in the survey handler and in showClearedDialog.
                // On API 23 and up, an active network with cellular, Wi-Fi or VPN transport
                // counts; older devices use NetworkInfo.isConnected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                    networkAlive = capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                } else {
                    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetworkInfo = manager.activeNetworkInfo
                    networkAlive = activeNetworkInfo != null && activeNetworkInfo.isConnected
                }
                if (networkAlive) {
                    val dialog = freeJewelDialog
                    var claimed = false
                    // The 24-hour check and the new stamp run under FreeJewelDialog.LOCK, so two
                    // presses cannot both claim. Example: a claim 20 hours ago gives 86400000 -
                    // 72000000 = 14400000 > 0 and a try-later toast; 25 hours ago gives a negative
                    // value and the claim goes through; exactly 24 hours gives 0 and also goes
                    // through.
                    synchronized(FreeJewelDialog.LOCK) {
                        val now = System.currentTimeMillis()
                        // The login bonus can be claimed once every 24 hours.
                        if (86400000L - (now - dialog.lastLoginBonusTime) > 0L) {
                            Toaster.show(R.string.app_try_again_later)
                        } else {
                            // The new time is kept on the dialog and as the wallet's
                            // loginBonusTime, which showFreeJewelDialog reads back on the next
                            // open.
                            dialog.lastLoginBonusTime = now
                            val wallet = App.instance().wallet()
                            val time = dialog.lastLoginBonusTime
                            synchronized(wallet) {
                                wallet.loginBonusTime = time
                                wallet.save()
                            }
                            claimed = true
                        }
                    }
                    // The 5-star reward is added under the wallet lock only after the claim lock
                    // is released, then the purchased dialog shows it.
                    if (claimed) {
                        log("LOGIN_BONUS_STAR clicked. for 5 star")
                        _gameServices.updateAchievements()
                        val wallet = App.instance().wallet()
                        synchronized(wallet) {
                            wallet.stars += 5
                            wallet.save()
                        }
                        showPurchasedDialog(ProductCatalog.ProductSku.STAR, 5)
                    }
                } else {
                    showMessageDialog(MessageDialog.Contents.SERVER_ERROR, "")
                }
            } else if (component == freeJewelDialog.adsRewardButton) {
                // Each allowed press updates a counter stored under RJC with its time under RJT;
                // the count restarts at 0 first when more than an hour has passed since lastTime,
                // and the label stays visible while the new count is below 10.
                val dialog = freeJewelDialog
                var canWatch = false
                if (dialog.adsRewardLabel.visible) {
                    val counter = RewardJewelCounter.get(dialog.context)
                    val now = System.currentTimeMillis()
                    // The count starts over after an hour.
                    if (now - counter.lastTime > 3600000L) {
                        counter.count = 0
                        RewardJewelCounter.prefs.putLong(counter.context, "RJT", now)
                    }
                    val count = counter.count + 1
                    counter.count = count
                    counter.lastTime = now
                    // Example: the 9th press in an hour gives count 9 and the label stays; the
                    // 10th gives 10, hides the label and rewrites RJT, yet that press still plays
                    // the ad. A press more than an hour after the last one starts again at 1.
                    val underLimit = count < 10
                    val prefs = RewardJewelCounter.prefs
                    prefs.putInt(counter.context, "RJC", count)
                    if (!underLimit) {
                        prefs.putLong(counter.context, "RJT", counter.lastTime)
                    }
                    val message = "Reward jewel count: " + counter.count
                    Debug.logger?.log(LogLevel.INFO, "AdsRewardJewel", message)
                    dialog.adsRewardLabel.visible = underLimit
                    canWatch = true
                } else {
                    Toaster.show(R.string.app_try_again_later)
                }
                if (canWatch) {
                    log("SEE_ADS_BUTTON clicked. for jewel")
                    _onAdsListener.showRewardForJewel()
                }
            } else if (component == freeJewelDialog.surveyButton) {
                // Surveys open only with a network and an available survey; otherwise the survey
                // manager's listener, if set, is told. The wallet dump is taken first, so the log
                // holds the balance before any reward.
                val surveyManager = App.instance().surveyManager()
                val context = this.context
                val propertyLoadedData = App.instance().wallet().dump()
                val networkAlive: Boolean
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                    networkAlive = capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                } else {
                    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetworkInfo = manager.activeNetworkInfo
                    networkAlive = activeNetworkInfo != null && activeNetworkInfo.isConnected
                }
                val surveyAvailable = TheoremReach.getInstance().isSurveyAvailable()
                surveyManager.log("onClick isNetworkAlive:$networkAlive isSurveyAvailable:$surveyAvailable")
                if (networkAlive && surveyAvailable) {
                    surveyManager.log("** Pre reward Jewel:$propertyLoadedData")
                    TheoremReach.getInstance().showRewardCenter()
                } else {
                    surveyManager.listener?.onSurveyUnavailable()
                }
            }
        }
        freeJewelDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreenUnlessInGame(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // OK grants the compensation: the dialog's jewel amount plus 3 of each of the four items,
        // added under the wallet lock, with the wallet logged before and after.
        apologiseDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            if (component == apologiseDialog.okButton) {
                val dialog = apologiseDialog
                val logLevel = LogLevel.INFO
                val jewels = dialog.jewels
                val wallet = App.instance().wallet()
                FirebaseAnalyticsSender.log(logLevel, "CrashCompensation", "## CrashSafe confirmedOK Pre : " + wallet.dump())
                synchronized(wallet) {
                    wallet.jewels += jewels
                    wallet.firstItemCount += 3
                    wallet.secondItemCount += 3
                    wallet.thirdItemCount += 3
                    wallet.fourthItemCount += 3
                    wallet.save()
                }
                val after = wallet.dump()
                FirebaseAnalyticsSender.log(logLevel, "CrashCompensation", "## CrashSafe confirmedOK Post: $after")
                FirebaseAnalyticsSender.logException(FirebaseToken("Compensate Done.", after))
                dialog.dismiss(Direction.TOP)
            }
        }
        // closeScreen, used here and by the sync, update, quit and house ad dialogs, sends event 8
        // even during a game.
        apologiseDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreen(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Buttons act on the manager stored on the dialog or on the screen's _gameServices; the
        // settings path assigns both the same object.
        gameServicesDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            if (component == gameServicesDialog.closeButton) {
                gameServicesDialog.dismiss(Direction.BOTTOM)
            } else if (component == gameServicesDialog.achievementsButton) {
                _gameServices.updateAchievements()
            } else if (component == gameServicesDialog.autoSyncButton) {
                val services = gameServicesDialog._gameServices
                services.changeAutoSync(!services.autoSync)
            } else if (component == gameServicesDialog.popupsButton) {
                val services = gameServicesDialog._gameServices
                services.changeShowPopups(!services.showPopups)
            } else if (component == gameServicesDialog.syncButton) {
                gameServicesDialog._gameServices.syncNow(true)
            } else if (component == gameServicesDialog.signInButton) {
                val dialog = gameServicesDialog
                // Under the dialog's lock the request is flagged and the sign-in state read in one
                // step. A signed-in user is signed out; otherwise the sign-in intent starts with
                // request code 9001, whose result reaches the activity's onActivityResult.
                val signedIn = synchronized(dialog) {
                    dialog.signInRequested = true
                    dialog.signedIn
                }
                if (signedIn) {
                    _gameServices.signOut()
                } else {
                    val services = _gameServices
                    val flag = if (services.showPopups) 1 else 0
                    val action = services.onSignedInAction
                    action.flags = 0
                    action.flags = action.flags and flag.inv() or (flag and flag)
                    services.log("signIn() OnSignedInAction: 0 addAction: $flag")
                    services.activity.startActivityForResult(services.signInClient.signInIntent(), 9001)
                }
            }
        }
        gameServicesDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreenUnlessInGame(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // The option buttons only record a method, and OK acts on it. Without a method a hint
        // toast shows; without a data container the case is logged, toasted and the dialog closes.
        // With the confirm dialog enabled and a real direction, confirmation comes first;
        // otherwise the choice, NOT_NOW included, goes straight to onSync.
        syncCloudDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val notNow = SyncMethod.NOT_NOW
            if (component == syncCloudDialog.cloudToLocalButton) {
                syncCloudDialog.method = SyncMethod.CLOUD_TO_LOCAL
            } else if (component == syncCloudDialog.localToCloudButton) {
                syncCloudDialog.method = SyncMethod.LOCAL_TO_CLOUD
            } else if (component == syncCloudDialog.notNowButton) {
                syncCloudDialog.method = notNow
            } else if (component == syncCloudDialog.okButton) {
                val dialog = syncCloudDialog
                val confirmDialog = syncConfirmDialog
                val dialogFrom = Direction.BOTTOM
                val method = dialog.method
                if (method != null) {
                    val container = dialog._cloudGameDataContainer
                    if (container != null) {
                        if (confirmDialog.showAgain && method != notNow) {
                            confirmDialog.method = method
                            confirmDialog.container = container
                            when (method) {
                                SyncMethod.CLOUD_TO_LOCAL -> confirmDialog.messageText.setText(confirmDialog.text(R.string.app_cloud_to_local))
                                SyncMethod.LOCAL_TO_CLOUD -> confirmDialog.messageText.setText(confirmDialog.text(R.string.app_local_to_cloud))
                                SyncMethod.NOT_NOW -> FirebaseAnalyticsSender.logException(MyFatalException("SyncConfirmDialog#show Sync cloud method: NOT_NOW Impossible!!"))
                                else -> {}
                            }
                            confirmDialog.messageText.update()
                            confirmDialog.prepare()
                            confirmDialog.show(dialogFrom)
                        } else {
                            dialog.dismiss(dialogFrom)
                            dialog._onSyncCloudUserListener.onSync(method, container)
                        }
                    } else {
                        FirebaseAnalyticsSender.logFatalException(MyFatalException("_cloudGameDataContainer is null!!"))
                        Toaster.show(R.string.app_try_again_later)
                        dialog.dismiss(dialogFrom)
                    }
                } else {
                    Toaster.show("Please select one of the options above")
                }
            }
        }
        // Both sync dialogs end in closeScreen, which waits until neither is visible; confirming
        // dismisses both, so the second disappearance hides the layer.
        syncCloudDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreen(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // OK closes this dialog and the sync dialog beneath it, persists showAgain under PrKF, and
        // calls onSync only when both method and container are set.
        syncConfirmDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.BOTTOM
            if (component == syncConfirmDialog.showAgainCheckBox) {
                syncConfirmDialog.showAgain = !syncConfirmDialog.showAgain
            } else if (component == syncConfirmDialog.cancelButton) {
                syncConfirmDialog.dismiss(dialogFrom)
            } else if (component == syncConfirmDialog.okButton) {
                val dialog = syncConfirmDialog
                val method = dialog.method
                val container = dialog.container
                dialog.dismiss(dialogFrom)
                if (method != null && container != null) {
                    dialog._onSyncCloudUserListener.onSync(method, container)
                } else {
                    Toaster.show(R.string.app_try_again_later)
                }
                // The checkbox is persisted only on OK; cancel leaves the in-memory flag unsaved.
                Pref.Companion.putBoolean("PrKF", dialog.showAgain)
                syncCloudDialog.dismiss(dialogFrom)
            }
        }
        syncConfirmDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreen(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Every click is reported under State; update opens the store page but leaves the dialog
        // up, and other parts report null.
        requestUpdateDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            var state: String? = null
            if (component == requestUpdateDialog.closeButton) {
                requestUpdateDialog.dismiss(Direction.TOP)
                FirebaseAnalyticsSender.log(LogLevel.INFO, "RequestUpdateDialog", "close requestUpdate")
                state = "Close"
            } else if (component == requestUpdateDialog.updateButton) {
                val appId = Pref.Companion.appId(App.instance())
                try {
                    val marketUrl = App.instance().getString(R.string.market_intent) + appId
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    App.instance().startActivity(intent)
                } catch (e: Exception) {
                    FirebaseAnalyticsSender.logException(e)
                    Toaster.show(R.string.app_request_enable_playstore)
                }
                // GoPlaystore is recorded even when the store page could not be opened.
                state = "GoPlaystore"
            }
            val params = LinkedHashMap<String, String>()
            params["State"] = state.toString()
            AnalyticsEvent.REQUEST_Update.send(params)
        }
        requestUpdateDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreen(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        purchasedDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            if (component == purchasedDialog.closeButton) {
                purchasedDialog.dismiss(Direction.TOP)
            }
        }
        // When the jewel shop is still up the user stays there. Otherwise the shop that led here
        // closes too, the item shop with event 10, or the layer closes once nothing else is
        // visible.
        purchasedDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                val dialogFrom = Direction.TOP
                if (!jewelShopDialog.isShowing) {
                    if (itemShopDialog.isShowing) {
                        sendEvent(10)
                        itemShopDialog.dismiss(dialogFrom)
                    } else if (stopAdsDialog.isShowing) {
                        stopAdsDialog.dismiss(dialogFrom)
                    } else {
                        closeScreenUnlessInGame(this@DialogScreen)
                    }
                }
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Send mail passes the message text to the contact form with caller B; restart sends event
        // 6; only close and OK dismiss.
        messageDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.TOP
            if (component == messageDialog.closeButton) {
                messageDialog.dismiss(dialogFrom)
            } else if (component == messageDialog.okButton) {
                messageDialog.dismiss(dialogFrom)
            } else if (component == messageDialog.sendMailButton) {
                _feedbackListener.onFeedback(ContactFormView.InquiryType.CONTACT, "B", messageDialog.messageText.text)
            } else if (component == messageDialog.restartButton) {
                sendEvent(6)
            }
        }
        messageDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreenUnlessInGame(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Cancel and close mean stay, quit means leave; the disappear handler sends event 7 for a
        // quit, then closes the layer either way.
        quitDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            val dialogFrom = Direction.BOTTOM
            if (component == quitDialog.cancelButton || component == quitDialog.closeButton) {
                quitDialog.quit = false
                quitDialog.dismiss(dialogFrom)
            } else if (component == quitDialog.quitButton) {
                quitDialog.quit = true
                quitDialog.dismiss(dialogFrom)
            } else if (component == quitDialog.houseAdButton) {
                houseAdDialog.open(Referrer.QuitDialog)
            }
        }
        quitDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                if (quitDialog.quit) {
                    sendEvent(7)
                }
                closeScreen(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }

        // Any part other than close is matched against the ad entries; a match builds a referrer
        // query from this package and the referrer name, opens the target and reports SelectedApp,
        // Referrer and GoTo.
        houseAdDialog.onChildClickListener = OnPartsClickListener { component, _ ->
            if (component == houseAdDialog.closeButton) {
                houseAdDialog.dismiss(Direction.BOTTOM)
            } else {
                val dialog = houseAdDialog
                for (entry in dialog.entries) {
                    if (entry.parts == component) {
                        val referrer = dialog.referrer
                        // The query is percent-encoded (%3D is = and %26 is &), so the store
                        // receives utm_source=<this package>&utm_medium=<referrer> as one referrer
                        // value.
                        val referrerQuery = "&referrer=utm_source%3D" + dialog.context.packageName + "%26utm_medium%3D" + referrer
                        val appId = entry.app.packageName + referrerQuery
                        val params = LinkedHashMap<String, String>()
                        params["SelectedApp"] = entry.app.packageName
                        params["Referrer"] = referrer.name
                        val goTo: String
                        val className = entry.app.className
                        // An entry without a class name goes to its store page; one with a class
                        // name is launched directly and falls back to the store page if launching
                        // throws, and is reported as BootToPlay either way.
                        if (className == null) {
                            try {
                                val marketUrl = App.instance().getString(R.string.market_intent) + appId
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                App.instance().startActivity(intent)
                            } catch (e: Exception) {
                                FirebaseAnalyticsSender.logException(e)
                                Toaster.show(R.string.app_request_enable_playstore)
                            }
                            goTo = "PlayStore"
                        } else {
                            try {
                                val intent = Intent()
                                intent.setClassName(entry.app.packageName, className)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                App.instance().startActivity(intent)
                            } catch (e: Exception) {
                                FirebaseAnalyticsSender.logException(e)
                                // The app could not be launched, so open its store page instead.
                                try {
                                    val marketUrl = App.instance().getString(R.string.market_intent) + appId
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    App.instance().startActivity(intent)
                                } catch (e2: Exception) {
                                    FirebaseAnalyticsSender.logException(e2)
                                    Toaster.show(R.string.app_request_enable_playstore)
                                }
                            }
                            goTo = "BootToPlay"
                        }
                        params["GoTo"] = goTo
                        AnalyticsEvent.HOUSE_AD_Result.send(params)
                    }
                }
            }
        }
        houseAdDialog.dialogListener = object : BaseDialog.DialogListener {
            override fun onDialogDisappeared(parts: BaseDialog) {
                closeScreen(this@DialogScreen)
            }

            override fun onDialogAppeared(parts: BaseDialog) {
            }
        }
    }

    /** Whether no dialog is showing. */
    fun allDialogsClosed(): Boolean = none { it.visible }

    private fun addDialog(dialog: BaseView) = addParts(dialog)

    /** The host's listener of the screen's events (sendEvent). */
    val onClickListener: OnPartsClickListener? get() = screenListener

    // the members under the names the level tasks (SkipLevelTask, ActionRunnable) call them
    fun showGameLevel(level: GameLevel, clearedBefore: Boolean) = showPlayDialog(level, clearedBefore)

    fun notifyDialogListener(event: Int) = sendEvent(event)

    /**
     * Does nothing when the dialog is hidden or already closing, so repeated calls dismiss it only
     * once.
     */
    fun dismissGameServicesDialog() {
        if (!gameServicesDialog.isShowing || gameServicesDialog.isClosing()) return
        gameServicesDialog.dismiss(Direction.BOTTOM)
    }

    fun log(s: String) {
        FirebaseAnalyticsSender.log(LogLevel.INFO, "DialogScreen", s)
    }

    companion object {
        /**
         * No-op until every dialog is closed, so only the last closing dialog hides the screen.
         * Event 8 is sent outside a game, event 10 (the game resumes) while a game is running.
         */
        fun closeScreenUnlessInGame(screen: DialogScreen) {
            if (!screen.allDialogsClosed()) return
            screen.isShowing = false
            if (!screen._onControlGameListener.isInGame()) {
                screen.sendEvent(8)
            } else screen.sendEvent(10)
        }

        /**
         * Like closeScreenUnlessInGame, but it always sends event 8, in a game or not.
         */
        fun closeScreen(screen: DialogScreen) {
            if (!screen.allDialogsClosed()) return
            screen.isShowing = false
            screen.sendEvent(8)
        }

        fun stringOf(screen: DialogScreen, resId: Int): String {
            return screen.context.getString(resId)
        }

        /**
         * Re-enables the cleared dialog's five buttons, dismisses the bumper, and closes whichever
         * of the two follow-up review dialogs is showing.
         */
        fun closeReviewDialogs(screen: DialogScreen) {
            screen.clearedDialog.run {
                backButton.enable(true)
                replayButton.enable(true)
                nextButton.enable(true)
                retryButton.enable(true)
                houseAdButton.enable(true)
            }
            screen.reviewBumperDialog.dismiss(Direction.BOTTOM)
            if (screen.reviewDialog.isShowing) {
                screen.reviewDialog.dismiss(Direction.BOTTOM)
            }
            if (screen.reviewFeedbackDialog.isShowing) {
                screen.reviewFeedbackDialog.dismiss(Direction.BOTTOM)
            }
        }
    }

    /**
     * Events go to the host listener; with no listener set they are dropped.
     */
    fun sendEvent(i2: Int) {
        onClickListener?.onClick(this, i2)
    }

    /**
     * Fills the message dialog for contents and slides it from the top; message goes to
     * contents.message, with null passed as an empty string.
     */
    override fun showMessageDialog(contents: MessageDialog.Contents, message: String?) {
        isShowing = true
        val dialog = messageDialog
        dialog.contents = contents
        // At most one of OK, send mail and restart becomes visible, picked by the contents' button
        // type.
        dialog.okButton.visible = (contents.buttonType == MessageDialog.Contents.ButtonType.OK_CLOSE)
        dialog.sendMailButton.visible = (contents.buttonType == MessageDialog.Contents.ButtonType.SEND_MAIL)
        dialog.restartButton.visible = (contents.buttonType == MessageDialog.Contents.ButtonType.RESTART)
        // top = (1920 - (1640 - closeButton.y - closeButton.height / 2)) / 2; e.g. y 1500 and
        // height 100 give (1920 - 90) / 2 = 915. Content goes at top + offset and the buttons at
        // top - offset.
        val top = (1920 - (1640f - dialog.closeButton.y - dialog.closeButton.height / 2f)) / 2f
        dialog.contentY = contents.offset + top
        dialog.messageText.setText(contents.message(dialog.context, message ?: ""))
        dialog.messageText.update()
        val buttonY = top - dialog.contents.offset
        dialog.restartButton.y = buttonY
        dialog.sendMailButton.y = buttonY
        dialog.okButton.y = buttonY
        dialog.prepare()
        dialog.layoutContent(dialog.contentY, dialog.okButton.height / 2f + buttonY, dialog.textHeight(dialog.messageText))
        dialog.show(Direction.TOP)
    }

    /**
     * Shows the crash compensation offer; the jewel amount is kept on the dialog for its OK
     * handler, and the text appends the 3-of-each and jewel amounts to the given message or the
     * default one.
     */
    fun showApologiseDialog(info: CrashCompensation.Info) {
        isShowing = true
        apologiseDialog.run {
            jewels = info.jewels
            messageText.setText((info.message ?: text(R.string.app_apologise_message)) + formattedText(R.string.app_apologise_contents, 3, jewels))
            messageText.update()
            prepare()
            frame = 0
            show(Direction.TOP)
        }
    }

    /**
     * Returns false without showing when asking is off for the level's mode; OTHER covers every
     * level kind except CRBE, and CRBE gets an extra paragraph.
     */
    override fun showAutoPencilmarkDialog(mainu: GameLevel): Boolean {
        val mode = if (mainu.puzzle.rule.isOther) AutoPencilmarkDialog.AskMode.OTHER else AutoPencilmarkDialog.AskMode.CRBE
        if (!mode.ask) return false
        isShowing = true
        val dialog = autoPencilmarkDialog
        dialog.askNextMode = mode
        dialog.messageText.setText(dialog.text(R.string.app_es_auto_pencilmark_explain))
        if (dialog.askNextMode == AutoPencilmarkDialog.AskMode.CRBE) {
            dialog.messageText.setText(dialog.messageText.text + StringUtil.newLine + StringUtil.newLine + dialog.text(R.string.app_es_auto_pencilmark_explain_for_crbe))
        }
        dialog.messageText.update()
        dialog.prepare()
        dialog.show(Direction.TOP)
        return true
    }

    /**
     * Returns false without showing when the user turned the dialog off. The counts and arrays
     * seed the fields that the use handler updates and the disappear handler returns in a
     * CheckResult.
     */
    override fun showMistakeRemoverDialog(
        use: Boolean,
        numX: Int,
        explain: Int,
        isRaw: BooleanArray,
        forbiddenIs: BooleanArray
    ): Boolean {
        if (!mistakeRemoverDialog.showAgain) return false
        isShowing = true
        mistakeRemoverDialog.run {
            changed = use
            limit = numX
            removedCount = explain
            _mistakeArray = isRaw
            _emptyArray = forbiddenIs
            // showAgain is set to true on every show; it ends up false only if the user flips the
            // checkbox before use or cancel persists it.
            showAgain = true
            prepare()
            show(Direction.TOP)
        }
        return true
    }

    /**
     * Returns false when turned off; otherwise stores the target for the disappear handler, which
     * passes it to the engine.
     */
    override fun showCrashRemoverDialog(mosaic: Int, boxWidth: Int): Boolean {
        if (!crashRemoverDialog.showAgain) return false
        isShowing = true
        crashRemoverDialog.targetX = mosaic
        crashRemoverDialog.targetY = boxWidth
        crashRemoverDialog.showAgain = true
        crashRemoverDialog.prepare()
        crashRemoverDialog.show(Direction.TOP)
        return true
    }

    /**
     * Opens the item shop for one item; doWhite sends event 9 first, and fromGame is always set
     * true here.
     */
    override fun showItemShopDialog(item: ShopItem, doWhite: Boolean) {
        isShowing = true
        if (doWhite) sendEvent(9)
        val dialog = itemShopDialog
        dialog.item = item
        dialog.fromGame = true
        // Amount and price of each pack depend on the item.
        for (button in dialog.shopButtons) {
            button.item = item
            // By item ordinal and pack tier 0 to 3: item 0 costs 25, 30, 80, 230; item 1 costs 35,
            // 40, 110, 320; items 2 and 3 cost 50, 60, 170, 480; the tiers give 1, 1, 3, 9 units.
            // Example: item 1, tier 2 sells 3 for 110.
            val tier = button.pack.ordinal
            when (item.ordinal) {
                0 -> when (tier) {
                    0 -> { button.amount = 1; button.price = 25 }
                    1 -> { button.amount = 1; button.price = 30 }
                    2 -> { button.amount = 3; button.price = 80 }
                    3 -> { button.amount = 9; button.price = 230 }
                }

                1 -> when (tier) {
                    0 -> { button.amount = 1; button.price = 35 }
                    1 -> { button.amount = 1; button.price = 40 }
                    2 -> { button.amount = 3; button.price = 110 }
                    3 -> { button.amount = 9; button.price = 320 }
                }

                2, 3 -> when (tier) {
                    0 -> { button.amount = 1; button.price = 50 }
                    1 -> { button.amount = 1; button.price = 60 }
                    2 -> { button.amount = 3; button.price = 170 }
                    3 -> { button.amount = 9; button.price = 480 }
                }
            }
        }
        // A second pass refreshes each button and prints amount as x N and the price, both in the
        // default locale.
        for (button in dialog.shopButtons) {
            button.refresh()

            button.amountText.setText(String.format(Locale.getDefault(), "x %d", button.amount))
            button.amountText.update()

            button.priceText.setText(String.format(Locale.getDefault(), "%d", button.price))
            button.priceText.update()
        }
        dialog.titleText.setText(dialog.text(dialog.item.nameRes))
        // The title shrinks to fit 720 but never grows past the dialog's textScale.
        val maxScale = BaseDialog.fitScale(dialog.titleText.text, dialog.titleText.textSize, 720f)
        dialog.setTextScale(dialog.titleText, maxScale.coerceAtMost(dialog.textScale))
        dialog.titleText.update()
        dialog.prepare()
        dialog.show(Direction.TOP)
    }

    /**
     * noAds hides both the game services and feature toggle buttons; doWhite sets the timer state
     * and boolValue the feature flag. Labels are rebuilt from current settings on each open, and
     * the popup reset notice is cleared.
     */
    override fun showSettingDialog(noAds: Boolean, doWhite: Boolean, boolValue: Boolean) {
        isShowing = true
        settingDialog.run {
            gameServicesButton.visible = !noAds
            popupsReset = false
            resetPopupsText.setText(text(R.string.app_reset_popups))
            resetPopupsText.update()
            timerInvisible = doWhite
            timerText.setText(text(if (timerInvisible) R.string.app_timer_invisible else R.string.app_timer_visible))
            timerText.update()
            soundText.setText(text(SoundSetting.current.labelRes))
            soundText.update()
            adsMuted = App.instance().adsVolume().muted
            adsVolumeText.setText(text(if (adsMuted) R.string.app_ads_volume_off else R.string.app_ads_volume_on))
            adsVolumeText.update()
            houseAdButton.visible = HouseAds.get(context).available
            featureEnabled = boolValue
            featureToggleButton.visible = !noAds
            prepare()
            updateLayout()
            backdrop.alpha = 1f
            show(Direction.BOTTOM)
        }
    }

    /**
     * Shows both save summaries and keeps container for OK; method is cleared, so OK shows a hint
     * until an option is picked.
     */
    fun showSyncCloudDialog(cloudToLocalString: String, localSaveData: String, container: CloudGameDataContainer?) {
        isShowing = true
        syncCloudDialog.run {
            method = null
            _cloudGameDataContainer = container
            cloudText.setText(text(R.string.app_cloud_data) + "\n" + cloudToLocalString)
            localText.setText(text(R.string.app_local_data) + "\n" + localSaveData)
            cloudText.update()
            localText.update()
        }

        syncCloudDialog.prepare()
        syncCloudDialog.show(Direction.BOTTOM)
    }

    /**
     * Called when the game parts finish sliding out; it decides the next step from the queued
     * task.
     */
    override fun onGamePartsFrameOut() {
        // With no task queued, event 2 hides the screen instead. The task runs once and is
        // cleared, so a later frame-out does not run it again.
        if (_onGamePartsFrameOutTask == null) {
            sendEvent(2)
            isShowing = false
            log("_onGamePartsFrameOutTask is null. why???? -> BACK_TO_GAME_LEVEL_SCREEN to prevent nullPo.")
            FirebaseAnalyticsSender.logFatalException(MyFatalException("_onGamePartsFrameOutTask is null. why???? -> BACK_TO_GAME_LEVEL_SCREEN to prevent nullPo."))
        } else {
            // The slot is cleared before running, so a task that queues a new one keeps it.
            val task = _onGamePartsFrameOutTask!!
            _onGamePartsFrameOutTask = null
            task.run()
        }
    }

    /**
     * isShowing is set even while another dialog is open, in which case the pause dialog itself is
     * not shown.
     */
    override fun showPausingDialog(quitVisible: Boolean) {
        isShowing = true
        if (allDialogsClosed()) {
            pausingDialog.quitButton.visible = quitVisible
            pausingDialog.prepare()
            pausingDialog.backdrop.alpha = 1f
            pausingDialog.show(Direction.BOTTOM)
        }
    }

    /**
     * Returns false when turned off; otherwise resets showAgain to true, refreshes the checkbox
     * and OK button and shows the notice.
     */
    override fun showNoticeDialog(): Boolean {
        if (!noticeDialog.showAgain) return false
        isShowing = true
        noticeDialog.showAgain = true
        noticeDialog.showAgainCheckBox.refresh()
        noticeDialog.okButton.refresh()
        noticeDialog.show(Direction.TOP)
        return true
    }

    /**
     * Sends event 9 and queues ContinueTask for the level, which the disappear handler runs,
     * before showing the choice between ads and paying.
     */
    override fun showAdsWithoutContinueDialog(mainU: GameLevel) {
        isShowing = true
        sendEvent(9)
        _showClearedDialogTask = ContinueTask(this, mainU)
        adsWithoutContinueDialog.prepare()
        adsWithoutContinueDialog.show(Direction.BOTTOM)
    }

    /**
     * With doWhite the cleared dialog is not opened here: a ShowClearedDialogTask holding the
     * level is queued and an interstitial is requested. Otherwise the cleared dialog opens,
     * followed by the review bumper when the rules below hold.
     */
    override fun showClearedDialog(gameLevel: GameLevel, doWhite: Boolean) {
        isShowing = true
        if (doWhite) {
            _showClearedDialogTask = ShowClearedDialogTask(this, gameLevel)
            log("gameLevel:$gameLevel call showAdsInterstitial()")
            _onAdsListener.showAdsInterstitial()
        } else {
            var showReview = false
            // The bumper follows only a three-star clear, with a network, no stored review answer,
            // a level number above 80, the PrK1_I count at least 3, and more than a week since
            // RevB. Example: level 81 with RevB never set passes the week test, since now - 0 is
            // far above 604800000.
            if (gameLevel.stars == 3) {
                val context = this.context
                val networkAlive: Boolean
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                    networkAlive = capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                } else {
                    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetworkInfo = manager.activeNetworkInfo
                    networkAlive = activeNetworkInfo != null && activeNetworkInfo.isConnected
                }
                if (networkAlive) {
                    val saved = ReviewPrefs.prefs.getString(App.instance(), "RevA", "notYet")
                    // A saved string that matches no state maps to NOT_YET.
                    val state = ReviewState.values().firstOrNull { it.value == saved } ?: ReviewState.NOT_YET
                    if (state.value == "notYet" && gameLevel.number > 80 && Pref.Companion.getInt("PrK1_I", 0) >= 3) {
                        val now = System.currentTimeMillis()
                        // Ask again at most once a week.
                        if (now - ReviewPrefs.prefs.getLong(App.instance(), "RevB", 0L) > 604800000L) {
                            showReview = true
                        }
                    }
                }
            }
            // Passed to clearedDialog.open as its onShown listener, where it opens the bumper;
            // null means no follow-up.
            val onShown = if (showReview) object : ClearedDialog.OnShownListener {
                override fun onShown() {
                    reviewBumperDialog.open()
                }
            } else null
            clearedDialog.open(gameLevel, onShown, false)
        }
    }

    /**
     * clearedBefore sends event 9 and is stored as fromGame, which the change puzzle button hands
     * on to the lives dialog when a heart is missing.
     */
    fun showPlayDialog(mainU: GameLevel, clearedBefore: Boolean) {
        isShowing = true
        if (clearedBefore) sendEvent(9)
        playDialog.run {
            fromGame = clearedBefore
            gameLevel = mainU
            titleText.setText(mainU.title())

            val maxScale = BaseDialog.fitScale(titleText.text, titleText.textSize, 720f)
            setTextScale(titleText, maxScale.coerceAtMost(textScale))
            titleText.update()
            // Tutorial levels show a plain goal instead of a target time and never show a best
            // time.
            val beginner = mainU.puzzleType == PuzzleType.TUTORIAL
            val im = Locale.getDefault()
            if (beginner) {
                targetText.setText(text(R.string.app_complete_puzzle))
            } else {
                targetText.setText(
                    String.format(
                        im,
                        "%s   %s",
                        text(R.string.app_target),
                        StringUtil.formatTime(im, mainU.targetTime)
                    )
                )
            }
            targetText.update()
            bestTimeText.apply {
                visible = false
                // Best time appears only for a level whose clearState is not NOT_YET and that is
                // not a tutorial.
                if (mainU.clearState != ClearState.NOT_YET && !beginner) {
                    setText(
                        String.format(
                            im,
                            "%s   %s",
                            text(R.string.app_best_time),
                            StringUtil.formatTime(im, mainU.bestTime)
                        )
                    )
                    update()
                    visible = true
                }
            }

            // Nonzero progress shows wip plus change puzzle, or explain for tutorials; zero
            // progress shows play only. Example: progress 0 shows play; progress 3 on a tutorial
            // shows wip and explain.
            val isHr = mainU.progress != 0
            playButton.visible = !isHr
            changePuzzleButton.visible = isHr && !beginner
            explainButton.visible = isHr && beginner
            wipButton.visible = isHr

            // Each item button is locked when the level disallows it and highlighted only when it
            // is allowed on a tutorial; the third one tests markerMode against NO_MARKER.
            with(firstItemButton) {
                locked = !mainU.firstItemAllowed
                highlighted = mainU.firstItemAllowed && beginner
            }
            with(secondItemButton) {
                locked = !mainU.secondItemAllowed
                highlighted = mainU.secondItemAllowed && beginner
            }
            with(thirdItemButton) {
                locked = mainU.thirdItemMarker == MarkerMode.NO_MARKER
                highlighted = mainU.thirdItemMarker != MarkerMode.NO_MARKER && beginner
            }
            with(fourthItemButton) {
                locked = !mainU.fourthItemAllowed
                highlighted = mainU.fourthItemAllowed && beginner
            }
            prepare()
            show(Direction.LEFT)
        }
    }

    fun showPurchasedDialog(purchasedItem: ProductCatalog.ProductSku, amount: Int) {
        isShowing = true
        // Locked on the dialog, so two purchases shown at once do not interleave their resets;
        // randomIndex falls in 0..44, and the close button starts hidden with step and frame at 0.
        synchronized(purchasedDialog) {
            purchasedDialog.run {
                randomIndex = Random.nextInt(45)
                reward = purchasedItem
                frame = 0
                animating = true
                step = 0
                messageText.setText(purchasedItem.message(context, amount))
                messageText.update()
                closeButton.visible = false
                prepare()
                show(Direction.TOP)
            }
        }
    }

    /**
     * When the remote flag requestUpdateConstrain reads true, the close button is hidden and
     * update is the only way on.
     */
    fun showRequestUpdateDialog(message: String) {
        isShowing = true
        val dialog = requestUpdateDialog
        dialog.messageText.setText(message)
        dialog.messageText.update()
        dialog.closeButton.refresh()
        dialog.updateButton.refresh()
        val constrain = RemoteConfig.values.getBoolean(RemoteConfig.requestUpdateConstrain)
        dialog.closeButton.visible = !constrain
        dialog.show(Direction.TOP)
        FirebaseAnalyticsSender.log(LogLevel.INFO, "RequestUpdateDialog", "show requestUpdate constrain:$constrain | $message")
    }

    /**
     * Loads the last login bonus time from the wallet and decides whether the ad reward label
     * shows.
     */
    fun showFreeJewelDialog(fromGame: Boolean) {
        isShowing = true
        val dialog = freeJewelDialog
        dialog.fromGame = fromGame
        val wallet = App.instance().wallet()
        dialog.lastLoginBonusTime = synchronized(wallet) { wallet.loginBonusTime }
        dialog.frame = 0
        dialog.prepare()
        // Uses the same limit of 10 as the press handler; the label reappears once the hour since
        // the last count is over, when the press handler starts the count over.
        dialog.adsRewardLabel.visible = RewardJewelCounter.get(dialog.context).let {
            // Example: count 10 with the last press 30 minutes ago hides the label; the same count
            // 61 minutes later shows it.
            it.count < 10 || System.currentTimeMillis() - it.lastTime > 3600000L
        }
        dialog.show(Direction.TOP)
    }

    /**
     * Without billing ready only the unavailable text and restart button show; the product rows,
     * remove ads and free jewels appear only when ready, and remove ads is disabled once bought.
     */
    fun showJewelShopDialog(fromGame: Boolean) {
        isShowing = true
        jewelShopDialog.run {
            this.fromGame = fromGame
            frame = 0
            val billingReady = IabItem.isBillingReady()
            unavailableText.visible = !billingReady
            restartButton.visible = unavailableText.visible
            removeAdsPriceText.setText(IabItem.REMOVE_ADS.price)
            removeAdsPriceText.update()
            removeAdsButton.visible = billingReady
            freeJewelButton.visible = billingReady
            removeAdsButton.enable(!App.instance().wallet().adsRemoved)
            jewelButtons.forEach {
                it.visible = billingReady
                it.refresh()
                if (billingReady) {
                    it.countText.setText(String.format(Locale.getDefault(), "%d", it.product.item.amount))
                    it.priceText.setText(it.product.item.price)
                    it.countText.update()
                    it.priceText.update()
                }
            }
            prepare()
            show(Direction.TOP)
        }
    }

    /**
     * gameLevel may be null; closing the lives dialog then ends in closeScreen instead of
     * reopening the play dialog.
     */
    fun showLifeDialog(clearedBefore: Boolean, gameLevel: GameLevel?) {
        isShowing = true
        lifeDialog.run {
            fromGame = clearedBefore
            this.gameLevel = gameLevel
            prepare()
            show(Direction.TOP)
        }
    }
}

// The members the dialog screen calls under the names its other classes give them.

private operator fun App.invoke(): App = this
/**
 * App.instance() here resolves to the invoke operator above, which returns the instance itself, so
 * these helpers chain on it.
 */
private fun App.wallet(): Wallet = propertyData
private fun App.adsVolume(): AdsVolume = adsController
private fun App.surveyManager(): SurveyManager = theoremReach

/**
 * Most helpers below are direct calls that map the names used in this file onto the members that
 * do the work.
 */
private fun FontScale.of(typeface: Typeface, height: Float) = fitTextSize(typeface, height)
private fun FirebaseAnalyticsSender.LogHelper.logException(t: Throwable) = reportSolo(t)
private fun FirebaseAnalyticsSender.LogHelper.logFatalException(t: Throwable) = reportFatal(t)
private fun FirebaseAnalyticsSender.LogHelper.log(level: LogLevel, tag: String, message: String) = log2(level, tag, message)
private fun Toaster.AdsActions.show(resId: Int) = showForLevel(resId)
private fun Toaster.AdsActions.show(text: String) = showForPlacement(text)
private fun OnPartsClickListener.onClick(source: InputHandler, event: Int) = onAction(source, event)
private fun AnalyticsEvent.send(params: Map<String, String>) = track(params)
private fun Pref.Companion.appId(context: Context) = packageName(context)
private val Pref.Companion.Store get() = Pref.Companion.SettingStore
private val AbstractSharedPref.prefs get() = this
private fun AbstractSharedPref.putString(context: Context, key: String, value: String?) = saveString(context, key, value)
private fun AbstractSharedPref.putLong(context: Context, key: String, value: Long) = saveLong(context, key, value)
private fun AbstractSharedPref.putInt(context: Context, key: String, value: Int) = saveInt(context, key, value)
private fun AbstractSharedPref.putBoolean(context: Context, key: String, value: Boolean) = saveBoolean(context, key, value)
private fun AbstractSharedPref.getString(context: Context, key: String, default: String?) = loadString(context, key, default)
private fun AbstractSharedPref.getLong(context: Context, key: String, default: Long) = loadLong(context, key, default)
private val RemoteConfig.values get() = this
private val RemoteConfig.requestUpdateConstrain get() = "requestUpdateConstrain"
/**
 * Reads the remote value as a string; only text equal to true, ignoring case, gives true.
 */
private fun RemoteConfig.getBoolean(key: String) = reader.read(key).toBoolean()
private val StringUtil.newLine get() = separator
private fun StringUtil.formatTime(locale: Locale, millis: Long) = formatDuration(locale, millis)
private fun Lang.Companion.current(context: Context) = fromSavedOrResources(context)
private val Lang.spec get() = info
private val SoundSetting.Companion.current get() = currentVolume
private fun SoundSetting.Companion.set(level: VolumeLevel) = setVolume(level)
private fun VolumeLevel.next() = previous()
private val VolumeLevel.labelRes get() = seLabelRes
/**
 * Applies the theme color at once and persists it under PrK1_C.
 */
private fun AppChoices.select(color: Int) { themeColorInt = color; Pref.putInt("PrK1_C", color) }
private fun GameChoices.Companion.select(color: GameChoices) = save(color)
private fun HouseAds.Companion.get(context: Context) = create(context)
private val HouseAds.available get() = shouldShow
private val AdsVolume.Companion.prefs get() = AdsVolume.MuteAdsPrefs
private val AdsVolume.context: Context get() = App.instance
private val AdsVolume.prefKey get() = muteAdsKey
private fun RewardJewelCounter.Companion.get(context: Context) = getInstance(context)
private val RewardJewelCounter.Companion.prefs get() = RewardJewelCounter.SharedPrefs.instance
/**
 * Delegation to member references: reading or writing count goes straight to rewardCount, and
 * lastTime to rewardTimestamp.
 */
private var RewardJewelCounter.count by RewardJewelCounter::rewardCount
private var RewardJewelCounter.lastTime by RewardJewelCounter::rewardTimestamp
private val RewardJewelCounter.context get() = appContext
private fun SurveyManager.log(message: String) = logInfo(message)
private val SurveyManager.listener get() = callback
private fun GameServices.updateAchievements() = showLeaderboards2()
private fun GameServices.changeAutoSync(b: Boolean) = updateAutoSync(b)
private val GameServices.showPopups get() = autoSignIn
private fun GameServices.changeShowPopups(b: Boolean) = updateAutoSignIn(b)
private fun GameServices.syncNow(b: Boolean) = syncWithCloud2(b)
private fun GameServices.signOut() = signOut2()
private val GameServices.onSignedInAction get() = actionFlags
private fun GameServices.log(message: String) = logInfo(message)
private fun GoogleSignInClient.signInIntent() = signInIntent
private fun OnControlGameEngineListener.setState(state: GameState, t: Long) = setGameStatus(state, t)
private fun OnControlGameEngineListener.stopTimer() = resetTimer()
private fun OnControlGameEngineListener.useCrashRemover(use: Boolean, save: Boolean) = setShowMistakes(use, save)
private fun OnControlGameEngineListener.setCrashRemoverTarget(x: Int, y: Int, user: Boolean) = applyNumberToRegion(x, y, user)
private fun OnControlGameEngineListener.refreshBoard() = persist()
private fun OnControlGameEngineListener.useMistakeRemover(use: Boolean, save: Boolean) = setAutoCheck(use, save)
private fun OnControlGameEngineListener.setMistakeRemoverResult(result: PuzzleRecord.CheckResult) = flashMistakes(result)
/**
 * Factories for the frame-out and continuation tasks; the argument order differs from task class
 * to task class.
 */
private fun NextGameTask(screen: DialogScreen, level: GameLevel) = SkipLevelTask(level, screen)
private fun RetryGameTask(level: GameLevel, screen: DialogScreen) = ActionRunnable(screen, level)
private fun ContinueTask(screen: DialogScreen, level: GameLevel) = ShowClearedDialogTask(screen, level)
private val GameLevel.puzzle get() = this
private val GameLevel.rule get() = this
private val GameLevel.isOther get() = levelInfo.kind != app.sudoku.GameLevel.CRBE
private val GameLevel.stars get() = status.stars
private val GameLevel.number get() = levelNumber
private fun GameLevel.title() = formatDescription()
private val GameLevel.puzzleType get() = displayMode
private val GameLevel.targetTime get() = seed
private val GameLevel.clearState get() = status
private val GameLevel.progress get() = puzzleNo
private val GameLevel.firstItemAllowed get() = showTimer
private val GameLevel.secondItemAllowed get() = showMarkers
private val GameLevel.thirdItemMarker get() = markerMode
private val GameLevel.fourthItemAllowed get() = showErrors
private fun Wallet.buyStopAds(hours: Long, price: Int) = purchaseAdStop(hours, price)
private fun Wallet.markPuzzleChanged(time: Long) = consumeHeart(time)
private fun Wallet.updateLives() = getHeartStatus()
private val Wallet.Companion.lifeStatus get() = heartStatus
private val app.property.HeartStatus.lives get() = count
/**
 * The life and shop purchases write these wallet fields, which map onto the hearts, refill time
 * and four item counters.
 */
private var Wallet.lifeCount by Wallet::hearts
private var Wallet.lifeTime by Wallet::heartRefillTime
private fun Wallet.save() = saveData()
private var Wallet.firstItemCount by Wallet::autoPencilmarkCount
private var Wallet.secondItemCount by Wallet::checkCount
private var Wallet.thirdItemCount by Wallet::markerCount
private var Wallet.fourthItemCount by Wallet::hintCount
private fun Wallet.logPurchase(currency: String, item: ShopItem, amount: Int) = logUseCurrency(currency, item, amount)
private fun Wallet.dump() = toDebugString()
private val Wallet.adsRemoved get() = removeAds
private var Wallet.loginBonusTime by Wallet::pendingTime
private fun ContactFormView.InquirySubmitter.onFeedback(type: ContactFormView.InquiryType, caller: String, message: String) = setUp(type, caller, message)
private val IabItem.price get() = priceText
private val IabItem.item get() = this
private val IabItem.amount get() = jewelAmount
private fun ProductCatalog.ProductSku.message(context: Context, n: Int) = describe(context, n)
private val DialogLayout.parts get() = bounds
private val DialogLayout.app get() = assets
private val AssetLoader.className get() = link
