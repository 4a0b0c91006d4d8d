/*
 * Checks GameActivity's launch: push services set up, the splash shown while the link server is
 * asked, and where each answer leads. A local HTTP server on the configured link's port plays the
 * server. With nothing listening, the request fails and the menu opens. Both stores are cleared
 * before each test and the server is stopped after it, so no saved value or bound port carries
 * over. Other tests check what is saved from the install referrer, subscription changes and the
 * device id, and what printHashKey reports.
 */
package telrivan.aviator.betavialine

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.android.installreferrer.api.InstallReferrerClient
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.onesignal.OSSubscriptionState
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import com.sun.net.httpserver.HttpServer
import com.yandex.metrica.push.YandexMetricaPush
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import telrivan.aviator.betavialine.ui.fragments.DatastoreRepository
import telrivan.aviator.betavialine.ui.fragments.SplashFragment
import telrivan.aviator.betavialine.ui.fragments.StoryFragment
import telrivan.aviator.betavialine.ui.fragments.dataStore
import telrivan.aviator.betavialine.ui.fragments.paramStore
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.security.MessageDigest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    /**
     * A getter, so each use gets the current test's application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Stays null in tests that start no server, and stopServer then does nothing.
     */
    private var server: HttpServer? = null

    @Before
    fun clearStore() {
        runBlocking {
            // Clearing through the same delegates the app uses means each test starts with no
            // saved values.
            app.dataStore.edit { it.clear() }
            app.paramStore.edit { it.clear() }
        }
    }

    @After
    fun stopServer() {
        // A delay of 0 closes at once without waiting for open exchanges, which frees the port for
        // the next test.
        server?.stop(0)
    }

    /** Plays the link server at the address that the app's setting names. */
    private fun serve(answer: String) {
        // Only the port is taken from the link, and the server listens on loopback, so binding
        // fails if something still holds that port.
        val port = URL(app.getString(R.string.link_url)).port
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, 0)
                // Closing the body ends the exchange, which lets the client's read of the full
                // text return.
                exchange.responseBody.use { it.write(answer.toByteArray()) }
            }
            start()
        }
    }

    /**
     * setup runs create, start, resume and visible, so the splash fragment is in place when it
     * returns.
     */
    private fun launch() = Robolectric.buildActivity(GameActivity::class.java).setup().get()

    /** Runs the main looper while the view model asks the link server, until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 200 rounds of 20 ms of looper time plus 25 ms of real sleep, so at least 5 s of
        // wall time pass before it gives up.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            // The request runs on a background thread that idling the looper does not advance. Its
            // posted result reaches the main looper only after real time passes.
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * A NavHostFragment makes its current destination its primary navigation fragment.
     */
    private fun shown(activity: GameActivity): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    /**
     * Builds a new repository on the app context and blocks until DataStore has read the first
     * value of the chosen flow.
     */
    private fun stored(value: DatastoreRepository.() -> Flow<String>) =
        runBlocking { DatastoreRepository(app).value().first() }

    private fun openStory(answer: String): GameActivity {
        serve(answer)
        val activity = launch()
        // Waits until navigation has replaced the splash with the story screen.
        waitFor { shown(activity) is StoryFragment }
        return activity
    }

    @Test
    fun appSetsUpServicesAndShowsSplash() {
        val activity = launch()
        // The test expects launch to pass the app id from resources, give the push library the
        // application context, and register the activity itself as a subscription observer.
        assertEquals(app.getString(R.string.onesignal_id), OneSignal.id)
        assertEquals(app, YandexMetricaPush.context)
        assertTrue(OneSignal.observers.contains(activity))
        assertTrue(shown(activity) is SplashFragment)
    }

    @Test
    fun backOnSplashDoesNothing() {
        // A link server that never answers keeps the splash up.
        ServerSocket(URL(app.getString(R.string.link_url)).port, 1, InetAddress.getByName("127.0.0.1")).use {
            val activity = launch()
            // Back is expected to be swallowed while the splash shows. Idling lets any posted
            // navigation run before the check.
            activity.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(activity.isFinishing)
            assertTrue(shown(activity) is SplashFragment)
        }
    }

    @Test
    fun answerInPackageNameStartsMenu() {
        // The test expects an answer like this one, rather than a link, to finish the splash and
        // start the menu.
        serve("BetaViaLine")
        val activity = launch()
        waitFor { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun noAnswerStartsMenu() {
        // With no server on the port the request fails, and the test expects the menu to start.
        val activity = launch()
        waitFor { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun linkAnswerOpensStoryWithStoredValues() {
        runBlocking {
            // Both stores are seeded before launch, so the link is built from these values.
            app.dataStore.edit {
                it[stringPreferencesKey("yandex")] = "dev1"
                it[stringPreferencesKey("campaign")] = "summer sale"
                it[stringPreferencesKey("installReferrer")] = "utm_source=a&b"
            }
            app.paramStore.edit { it[stringPreferencesKey("sub id")] = "a b&c" }
        }
        // In this test the user country comes from the SIM's country code.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        val story = shown(openStory("https://link.test/?q=")) as StoryFragment
        // Expected worked result: the answer starts the link and the yandex value is appended to
        // it bare. af_campaign, buyer_name, user_country, install_referrer and each param entry
        // then follow as name=value joined by &. Spaces in names and values become underscores, as
        // in summer_sale and sub_id. & and = are percent-escaped as %26 and %3D, and buyer_name
        // gets sale from summer sale.
        assertEquals(
            "https://link.test/?q=dev1&af_campaign=summer_sale&buyer_name=sale&user_country=de&install_referrer=utm_source%3Da%26b&sub_id=a_b%26c",
            shadowOf(story.view as WebView).lastLoadedUrl
        )
    }

    @Test
    fun backInStoryGoesBackThenLeaves() {
        val activity = openStory("https://link.test/")
        // The story fragment's root view is the WebView itself.
        val webView = shown(activity)!!.requireView() as WebView
        // With two entries, the first Back goes back one page. After that one entry is left, so
        // the second Back leaves.
        shadowOf(webView).pushEntryToHistory("https://link.test/")
        shadowOf(webView).pushEntryToHistory("https://link.test/next")
        // The key listener gets Back from the page, which a phone's renderer hands on; here it has none.
        val keys = ReflectionHelpers.getField<View.OnKeyListener>(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener")
        // Each Back sends a down and then an up. Only the up acts, so one press gives one goBack,
        // not two.
        val back = {
            keys.onKey(webView, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            keys.onKey(webView, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        back()
        // The test expects leaving through GameActivity.onFragmentBackPressed to finish the
        // activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun okInstallReferrerIsSavedOthersAreNot() {
        launch()
        // On the first launch no referrer service can be bound, so nothing is saved.
        assertEquals("", stored { installReferrer })

        // This is the intent the install referrer client binds with. A resolvable service is
        // registered for it so the client finds the store package.
        val intent = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
            .setComponent(ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService"))
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = "com.android.vending"; longVersionCode = 80837300 })
        packages.addResolveInfoForIntent(intent, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.android.vending"; name = intent.component!!.className }
        })
        val playStore = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", "utm_source=test") }
        }
        // From here on, binding to this intent connects to the object above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, playStore)
        // The second launch binds the service. Once the queued callbacks have run, its referrer is
        // saved.
        launch()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("utm_source=test", stored { installReferrer })
    }

    @Test
    fun userIdIsSavedOnlyWhenSubscribing() {
        val activity = launch()
        // A change between two subscribed states saves nothing. Only a change from unsubscribed to
        // subscribed stores the new user id.
        activity.onOSSubscriptionChanged(OSSubscriptionStateChanges(OSSubscriptionState(true, "u0"), OSSubscriptionState(true, "u1")))
        assertEquals("", stored { userId })
        activity.onOSSubscriptionChanged(OSSubscriptionStateChanges(OSSubscriptionState(false, null), OSSubscriptionState(true, "u2")))
        assertEquals("u2", stored { userId })
    }

    @Test
    fun deviceIdIsSavedAndNullAsEmpty() {
        val activity = launch()
        // onLoaded is expected to save the device id as given, and to save null as the text empty.
        activity.onLoaded("dev1")
        assertEquals("dev1", stored { yandex })
        activity.onLoaded(null)
        assertEquals("empty", stored { yandex })
    }

    @Test
    fun printHashKeyShowsAndSharesSignatureDigest() {
        val activity = launch()
        val signature = Signature("0102030405")
        // Replaces the signatures in the package info that printHashKey reads.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signature)
        activity.printHashKey(activity)
        // The expected digest is the SHA digest of the signature bytes, encoded in Base64 with
        // default flags, which ends with a line break.
        val digest = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(signature.toByteArray()), Base64.DEFAULT)
        assertEquals(digest, ShadowToast.getTextOfLatestToast())
        val chooser = shadowOf(activity).nextStartedActivity
        // The digest is shared through a chooser whose wrapped intent carries the same text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(digest, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}
