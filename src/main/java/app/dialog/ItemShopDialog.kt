package app.dialog

import android.content.Context
import android.graphics.Typeface
import app.color.RgbaColor
import app.font.FontScript
import app.locale.Language
import app.property.IapProduct
import app.property.ItemKind
import app.ui.GlTouchTarget
import com.talderix.easysudokupro.R

/** The name of the item. */
val ItemKind.nameRes: Int
    get() = when (this) {
        ItemKind.AUTO_PENCILMARK -> R.string.app_item_auto_pencilmark
        ItemKind.CHECK_MISTAKE -> R.string.app_item_check_mistake
        ItemKind.MARKER -> R.string.app_item_marker
        ItemKind.TECHNIQUE_HINT -> R.string.app_item_technique_hint
    }

/** What the purchased dialog shows for a bought item. */
val ItemKind.purchasedItem: ProductCatalog.ProductSku
    get() = ProductCatalog.ProductSku.valueOf(name)

/** The store answered with the products: their prices are known. */
fun IapProduct.Companion.isBillingReady(): Boolean = IapProduct.values().all { it.priceText != "n/a" }

/** What can be got in the game, bought or given. */
object ProductCatalog {
    enum class ProductSku(private val textRes: Int) {
        STOP_ADS(R.string.app_got_stop_ads), LIFE(R.string.app_got_lives), STAR(R.string.app_got_stars),
        AUTO_PENCILMARK(R.string.app_got_auto_pencilmark), CHECK_MISTAKE(R.string.app_got_check_mistake),
        MARKER(R.string.app_got_marker), TECHNIQUE_HINT(R.string.app_got_technique_hint),
        REMOVE_ADS(R.string.app_got_remove_ads), JEWEL_A(R.string.app_got_jewels), JEWEL_B(R.string.app_got_jewels),
        JEWEL_C(R.string.app_got_jewels), JEWEL_D(R.string.app_got_jewels), JEWEL_REWARD(R.string.app_got_jewels);

        /** The text telling that n of it were got. */
        fun describe(context: Context, n: Int): String = context.getString(textRes, n)
    }
}

/** Sells packs of one item for jewels, or for stars. */
class ItemShopDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int, numericType: FontScript) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    lateinit var item: ItemKind
    var fromGame = false

    enum class Currency { JEWEL, STAR }

    /** The four packs: one for stars, then one, three and nine for jewels. */
    enum class Pack(val currency: Currency) { STAR_ONE(Currency.STAR), ONE(Currency.JEWEL), THREE(Currency.JEWEL), NINE(Currency.JEWEL) }

    class ShopButton(val pack: Pack, val amountText: Text, val priceText: Text) : Button(0f, 0f, 440f, 200f, amountText.label) {
        lateinit var item: ItemKind
        var amount = 0
        var price = 0

        init {
            sub = priceText.label
            if (pack.currency == Currency.STAR) color = RgbaColor(0.75f, 0.55f, 0.1f)
        }
    }

    val closeButton = closeButton()
    val titleText = addText(0, 0.8f)
    val shopButtons = Pack.values().map { ShopButton(it, caption(), caption()).also { b -> addSprite(b) } }

    init {
        addText(R.string.app_item_shop_message)
        shopButtons.chunked(2).forEach { row(*it.toTypedArray()) }
        layout()
    }
}

/** Sells jewels for money, and the removal of ads. */
class JewelShopDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var fromGame = false

    class JewelButton(val product: IapProduct, val countText: Text, val priceText: Text) : Button(0f, 0f, 440f, 200f, countText.label) {
        init { sub = priceText.label }
    }

    private val removeAdsText = caption().apply { setText(getString(R.string.app_remove_ads)) }
    val removeAdsPriceText = caption()
    val closeButton = closeButton()
    val unavailableText = addText(R.string.app_billing_unavailable)
    val jewelButtons = IapProduct.values().filter { it != IapProduct.REMOVE_ADS }.map { JewelButton(it, caption(), caption()).also { b -> addSprite(b) } }
    val removeAdsButton = button(removeAdsText, 900f, 200f).apply { sub = removeAdsPriceText.label }
    val freeJewelButton = button(R.string.app_free_jewels)
    val restartButton = button(R.string.app_restart)

    init {
        addText(R.string.app_jewel_shop, 0.8f)
        jewelButtons.chunked(2).forEach { row(*it.toTypedArray()) }
        row(removeAdsButton)
        row(freeJewelButton)
        row(restartButton)
        layout()
    }
}

/** Jewels and stars for nothing: the daily login bonus, a rewarded ad, a survey. */
class FreeJewelDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var lastLoginBonusTime = 0L
    var fromGame = false
    val closeButton = closeButton()
    val loginBonusButton = button(R.string.app_login_bonus)
    val adsRewardButton = button(R.string.app_ads_reward)
    val adsRewardLabel = addText(R.string.app_ads_reward_available, 0.45f)
    val surveyButton = button(R.string.app_survey)

    init {
        addText(R.string.app_free_jewels, 0.8f)
        row(loginBonusButton)
        row(adsRewardButton)
        row(surveyButton)
        layout()
    }

    companion object {
        /** Guards the login bonus's 24 hour check and its stamp. */
        val LOCK = Any()
    }
}

/** Stops the ads for a while, paid in jewels. */
class StopAdsDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    val closeButton = closeButton()
    val oneHourButton = button(R.string.app_stop_ads_1h)
    val eightHoursButton = button(R.string.app_stop_ads_8h)
    val dayButton = button(R.string.app_stop_ads_24h)

    init {
        addText(R.string.app_stop_ads, 0.8f)
        row(oneHourButton)
        row(eightHoursButton)
        row(dayButton)
        layout()
    }
}

/** Tells what was got; its close button shows once the reward has been shown a while. */
class PurchasedDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var randomIndex = 0
    var reward: ProductCatalog.ProductSku? = null
    /** 0 while the reward is being shown, 1 once it may be closed. */
    var step = 0
    val messageText = addText(0, 0.7f)
    val closeButton = button(R.string.app_ok)

    init {
        backSprite = closeButton
        row(closeButton)
        layout()
    }

    override fun update() {
        if (step == 0 && frame > SHOW_FRAMES) {
            step = 1
            closeButton.visible = true
            layout()
        }
    }

    companion object {
        private const val SHOW_FRAMES = 30
    }
}

/** Apologises for a loss and grants amends. */
class ApologiseDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var jewels = 0
    val messageText = addText(0)
    val okButton = button(R.string.app_ok)

    init {
        backSprite = okButton
        row(okButton)
        layout()
    }
}
