package app.dialog

import android.content.Context
import android.graphics.Typeface
import app.locale.Language
import app.ui.GlTouchTarget
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.Pref
import game.services.sync.CloudSaveData
import games.SyncMethod

/** A message with one way out: OK, mailing the message to support, or restarting. */
class MessageDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    lateinit var contents: Contents
    /** The top of the message. */
    var contentY = 0f
    private var laidOut = false

    /** What a message says (its text takes the caller's detail), which button it has and how far its text sits below the top. */
    enum class Contents(private val textRes: Int, val buttonType: ButtonType, val offset: Float) {
        SERVER_ERROR(R.string.app_server_error, ButtonType.SEND_MAIL, 0f),
        LACK_OF_STAR(R.string.app_lack_of_star, ButtonType.OK_CLOSE, 40f),
        REACHED_LEVEL_END(R.string.app_reached_level_end, ButtonType.OK_CLOSE, 40f),
        ITEM_NOT_AVAILABLE(R.string.app_item_not_available, ButtonType.OK_CLOSE, 40f),
        NUMLOCK_NOT_AVAILABLE(R.string.app_numlock_not_available, ButtonType.OK_CLOSE, 40f);

        enum class ButtonType { OK_CLOSE, SEND_MAIL, RESTART }

        fun message(context: Context, detail: String): String = context.getString(textRes, detail)
    }

    val closeButton = closeButton()
    val messageText = addText(0)
    val okButton = button(R.string.app_ok)
    val sendMailButton = button(R.string.app_send_mail)
    val restartButton = button(R.string.app_restart)

    init {
        row(okButton)
        row(sendMailButton)
        row(restartButton)
        layout()
    }

    /** The rows are stacked once; after that the buttons stay where the caller put them and the message hangs from contentY. */
    override fun layout() {
        if (!laidOut) super.layout()
        laidOut = true
        messageText.y = contentY - textHeight(messageText) / 2f
    }
}

/** A cloud save conflict: keep the cloud's data, the device's, or decide later. */
class SyncCloudDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var method: SyncMethod? = null
    var _cloudGameDataContainer: CloudSaveData? = null
    lateinit var _onSyncCloudUserListener: OnSyncCloudUserListener

    /** The host's answer to the conflict: apply the cloud data, upload the local data, or neither for now. */
    fun interface OnSyncCloudUserListener {
        fun onSync(method: SyncMethod, container: CloudSaveData)
    }

    val cloudText = addText(0, 0.45f)
    val localText = addText(0, 0.45f)
    val cloudToLocalButton = button(R.string.app_use_cloud_data)
    val localToCloudButton = button(R.string.app_use_local_data)
    val notNowButton = button(R.string.app_not_now)
    val okButton = button(R.string.app_ok)

    init {
        row(cloudToLocalButton)
        row(localToCloudButton)
        row(notNowButton)
        row(okButton)
        layout()
    }

    override fun update() {
        cloudToLocalButton.highlighted = method == SyncMethod.CLOUD_TO_LOCAL
        localToCloudButton.highlighted = method == SyncMethod.LOCAL_TO_CLOUD
        notNowButton.highlighted = method == SyncMethod.NOT_NOW
    }
}

/** Confirms the transfer picked in the conflict dialog. */
class SyncConfirmDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var method: SyncMethod? = null
    var container: CloudSaveData? = null
    var showAgain = Pref.getBoolean("PrKF", true)
    lateinit var _onSyncCloudUserListener: SyncCloudDialog.OnSyncCloudUserListener
    val messageText = addText(0)
    val okButton = button(R.string.app_ok, 440f)
    val cancelButton = button(R.string.app_cancel, 440f)
    val showAgainCheckBox = check(R.string.app_show_again) { showAgain }

    init {
        backSprite = cancelButton
        row(okButton, cancelButton)
        row(showAgainCheckBox)
        layout()
    }
}
