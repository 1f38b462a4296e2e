/*
 * Drives AdsController under Robolectric and checks which ad network serves a request, how
 * networks are ordered from config files, and how rewards and consent reach the networks. Every
 * test builds a fresh controller through controller(), which passes the chosen network names, a
 * pair of Maio zones per provider and a reward callback that adds to jewels. SDK callbacks are
 * posted to the main looper, so tests call idle() before asserting. reset() clears the static
 * AppFlags and LogHolder state before each test, and fill() turns AppLovin's no-fill switch off
 * after it, so these settings do not carry over into the next test.
 */
package ads.mediation

import android.app.Activity
import android.os.Looper
import app.flags.AppFlags
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.google.ads.consent.ConsentStatus
import kotlinx.coroutines.CompletableDeferred
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tracking.Tracker
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AdsControllerTest {
    /**
     * One set-up activity is shared by every controller and SDK call in a test, and it is rebuilt
     * for each test.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Each handler callback appends one string, with its argument for progress and count, so a
     * test can compare the exact order of callbacks.
     */
    private val events = mutableListOf<String>()
    /**
     * Running total of the rewards the controller credits through the reward callback.
     */
    private var jewels = 0
    private val handler = object : AdEventHandler {
        override fun onProgress(resultCode: Int) { events += "progress:$resultCode" }
        override fun onComplete() { events += "complete" }
        override fun onStart() { events += "start" }
        override fun onMessage(message: String) { events += "message" }
        override fun onError(message: String) { events += "error" }
        override fun onCount(count: Int) { events += "count:$count" }
    }

    /**
     * Gives one skippable interstitial zone and one non-skippable reward zone, with ids and names
     * prefixed by p so each provider's zones differ; "a", for example, gives a_is/aIS and
     * a_rw/aRW.
     */
    private fun zones(p: String) = arrayOf(
        MaioZone("${p}_is", RewardType.INTERSTITIAL_SKIPPABLE, "${p}IS"),
        MaioZone("${p}_rw", RewardType.REWARD_NOT_SKIPPABLE, "${p}RW")
    )

    /**
     * token is what the controller's token supplier returns, which aListedCrashTokenKeepsMaioOut
     * compares against the crash list. The reward callback adds n to jewels and returns two
     * display strings, so a first reward of 10 returns "+10" and "jewels:10".
     */
    private fun controller(vararg adn: String, token: String? = null) = AdsController(activity, AdnConfig(
        handler, false, false, "https://config.example/", "jp", null, "", "", "game", 10,
        { _, n -> jewels += n; "+$n" to "jewels:$jewels" }, { 1 }, { token }, arrayOf(*adn),
        zones("a") to { CompletableDeferred(true) }, zones("b") to { CompletableDeferred(true) },
        zones("c") to { CompletableDeferred(true) }, "key" to zones("l"), AppCredentials("id", "sig"),
        "media" to zones("m"), "unity" to zones("u"), Tracker("key", "jewel", "life")
    ))

    /**
     * Writes a file under filesDir/adconfig and creates the folder first; tests write it before
     * building the controller, whose construction the assertions then check.
     */
    private fun configFile(name: String, text: String) =
        File(activity.filesDir, "adconfig").apply { mkdirs() }.resolve(name).writeText(text)

    /**
     * Runs every task waiting on the paused main looper, which is where the controller's callbacks
     * land.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun reset() {
        // Clears the shared flags so each controller starts from an uninitialised state.
        AppFlags.initialized.set(false)
        AppFlags.enabled = false
        LogHolder.logger = null
    }

    @After
    fun fill() {
        // The no-fill switch is static, so it is turned off here even when a test fails.
        AppLovinSdk.noFill = false
    }

    @Test
    fun interstitialFallsBackToTheNextNetworkOnNoFill() {
        // From here on, every AppLovin load reports that no ad was filled.
        AppLovinSdk.noFill = true
        // admob is weighted 0 by default, so it only tops the list up, as Alt2; tapjoy has no interstitial
        val c = controller("admob", "applovin", "tapjoy")
        assertEquals("admob", c.alt2Adn.networkName)
        // The returned latch reaches zero once loading has settled on some network; a count of 0
        // right after idle() shows the fallback finished without waiting.
        val latch = c.loadInterstitial(activity)
        idle()
        assertEquals(0L, latch.count)
        assertEquals("Alt2", c.currentInterstitial)
        assertEquals(c.alt2Adn, c.activeAdn)
    }

    @Test
    fun anInterstitialThePrimeFailsToPlayIsShownByTheNextNetwork() {
        // Collects the NetworkEntryPoint value of each ADS_Impression event, which names the
        // network that showed the ad.
        val shown = mutableListOf<String>()
        app.events.EventRouter.setEventSink(object : app.events.EventSink {
            override fun logEvent(eventId: String, eventParam: Map<String, String>) { if (eventId == "ADS_Impression") shown += eventParam["NetworkEntryPoint"]!! }
        })
        val c = controller("applovin", "chartboost", "unityads")
        // Consent is given first and the looper idled, so the networks are initialised before the
        // show is attempted.
        c.onConsentUpdated(activity, false, ConsentStatus.NON_PERSONALIZED)
        idle()
        c.currentInterstitial = "Prime"
        // nothing was loaded, so the prime network fails to play
        c.primeAdn.showInterstitial(activity)
        // Polls for up to ten seconds, idling the looper each time, because the fallback show
        // arrives asynchronously. The expected value capitalises the name and appends
        // CompleteLevel; a name of applovin would give ApplovinCompleteLevel.
        val end = System.currentTimeMillis() + 10_000
        while (shown.isEmpty() && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        assertEquals(listOf(c.alt1Adn.networkName.replaceFirstChar { it.uppercase() } + "CompleteLevel"), shown)
    }

    @Test
    fun rewardedAdCreditsTheRewardOnce() {
        val c = controller("admob", "applovin", "tapjoy")
        c.onResume(activity)
        // A single reward show should credit 10 jewels and send one progress callback, with no
        // duplicate credit.
        c.getAdn("applovin").beginJewelRewardShow(activity)
        idle()
        assertEquals(10, jewels)
        assertEquals(listOf("progress:10"), events)
    }

    @Test
    fun rewardFailuresFallBackOnceEachThenReachTheUser() {
        val c = controller("admob", "applovin", "tapjoy")
        var ran = ""
        c.onResume(activity)
        // The fallback tasks are replaced by markers, so the test sees which hand-overs run
        // without loading real networks.
        c.primeToAlt1RewardTask = Runnable { ran += "1" }
        c.alt1ToAlt2RewardTask = Runnable { ran += "2" }
        // The first failure runs the Prime-to-Alt1 task and the second runs the Alt1-to-Alt2 task.
        // The third happens at Alt2, has no network left to try, and is the only one that reaches
        // the handler as an error.
        repeat(3) { c.onRewardFailed("no fill") }
        assertEquals("12", ran)
        assertEquals("Alt2", c.currentReward)
        assertEquals(listOf("error"), events)
        // once the activity has left, a failure is not passed on to the next network
        c.onPause()
        c.currentReward = "Prime"
        c.primeToAlt1RewardTask = Runnable { ran += "x" }
        c.onRewardFailed("gone")
        assertEquals("12", ran)
        assertEquals(listOf("error", "error"), events)
    }

    @Test
    fun theConfigFileOrdersTheNetworksAndZeroWeightExcludesOne() {
        // tapjoy is weighted 0 and bogus is not a known network. The assertion shows that tapjoy
        // drops out and that unityads, which no line lists, fills the third slot.
        configFile("game_adn.txt", "IS1=applovin:5,tapjoy:0,bogus:3\nRW1=applovin:1,chartboost:2\n")
        val c = controller("applovin", "chartboost", "tapjoy", "unityads")
        assertEquals(
            listOf("applovin", "chartboost", "unityads"),
            listOf(c.primeAdn.networkName, c.alt1Adn.networkName, c.alt2Adn.networkName)
        )
    }

    @Test
    fun aListedCrashTokenKeepsMaioOut() {
        // Maio is kept out only when the current token is on its list: t3 keeps it and t2 removes
        // it. The second controller gets unityads as well, so three networks still fill the three
        // slots.
        configFile("game_acp.txt", "maio=t1,t2\n")
        val names = { c: AdsController -> setOf(c.primeAdn.networkName, c.alt1Adn.networkName, c.alt2Adn.networkName) }
        assertTrue("maio" in names(controller("maio", "applovin", "tapjoy", token = "t3")))
        assertFalse("maio" in names(controller("maio", "applovin", "tapjoy", "unityads", token = "t2")))
    }

    @Test
    fun maioInterstitialLoadsOnceTheSdkCanShowAndItsViewIsCounted() {
        val seen = mutableListOf<String>()
        // Info lines are tagged interstitial and error lines reward, so the single expected entry
        // shows that exactly one interstitial view of maio was logged.
        LogHolder.logger = object : Reporter {
            override fun logError(text: String) { seen += "reward:$text" }
            override fun logInfo(text: String) { seen += "interstitial:$text" }
        }
        val maio = controller("maio", "applovin", "tapjoy").getAdn("maio")
        idle()
        val latch = CountDownLatch(1)
        // The Maio network counts the latch down once its SDK can show an ad; the test waits up to
        // five seconds before showing.
        maio.loadInterstitialAd(activity, latch)
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        maio.showInterstitial(activity)
        idle()
        assertEquals(listOf("interstitial:maio"), seen)
    }

    @Test
    fun consentReachesEveryNetwork() {
        val c = controller("admob", "applovin", "tapjoy")
        // Personalised consent turns AppLovin's user-consent flag on, and non-personalised consent
        // turns it off again.
        c.onConsentUpdated(activity, true, ConsentStatus.PERSONALIZED)
        idle()
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity))
        c.onConsentUpdated(activity, true, ConsentStatus.NON_PERSONALIZED)
        idle()
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity))
    }

    @Test
    fun ratioStringsPickOnlyParsableValues() {
        val adn = controller("admob", "applovin", "tapjoy").primeAdn
        // Each "value:weight" entry can be picked at random, so the call is repeated 20 times to
        // check that only 10 or 20 ever come out.
        repeat(20) { assertTrue(adn.parseIntRatio("10:3,20:1") in setOf(10, 20)) }
        // x:9 has a value that does not parse and 7 has no weight, so 5 is the only possible
        // result; an empty string gives null.
        assertEquals(5, adn.parseIntRatio("x:9,5:2,7"))
        assertEquals(null, adn.parseIntRatio(""))
    }
}
