package vc.uincubator.uin

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import stubs.api.ApiServer
import stubs.api.BoundDevice
import stubs.api.error
import stubs.api.installCountries
import vc.uincubator.uin.data.CountriesCache
import vc.uincubator.uin.data.SelectedCountryManager
import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.data.model.Country
import vc.uincubator.uin.data.repository.CountriesRepository
import vc.uincubator.uin.localization.EnglishStrings as S
import vc.uincubator.uin.utils.DeviceUtils

/** Countries: the list and its caches, picking a country or auto-match, switching server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp") // tall enough for the whole list
class CountriesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val server = TestHost.startServer()
    /**
     * Set only by the server-down test, which starts a new server on the old port; stop shuts it
     * down.
     */
    private var restarted: ApiServer? = null
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = RuleChain.outerRule { base, description ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                // The choice is held by an app-wide instance: each test starts from auto-match.
                SelectedCountryManager.getInstance(app).clearSelectedCountry()
                // The user has allowed the VPN before (Robolectric's prepare asks by default).
                if (description.methodName != "vpnPermissionAllowedGoesOnWithTheSwitch") ShadowVpnService.setPrepareResult(null)
                // The server never issued this token, so it refuses the countries request with its
                // own message.
                if (description.methodName == "refusalShowsTheServersMessageAndNoNetworkItsOwnText") {
                    TokenManager(app).saveToken("not-issued", "u1")
                } else {
                    TestHost.login(server)
                }
                base.evaluate()
            }
        }
    }.around(compose)

    @After
    fun stop() {
        // Leaves prepare granting the permission, whatever state a test left it in.
        ShadowVpnService.setPrepareResult(null)
        restarted?.stop()
        TestHost.stop()
    }

    private val countriesPath = "/api/v1/service/vpn/connection/countries/"
    /**
     * Counts requests to exactly this path, whatever their method.
     */
    private fun countriesCalls() = server.state.calls.count { it.path == countriesPath }
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Runs the recorded services, the main looper (its clock too, for the view model's delays) and Compose. */
    private fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The timeout is checked before each pass, so a condition already true never fails; a
            // timeout throws IllegalStateException.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            TestHost.runStartedServices()
            // Each pass moves the main looper's clock 50 ms and runs whatever came due, so the
            // view model's delayed work advances roughly with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }

    private fun openCountries(waitForList: Boolean = true) {
        // Requiring a click action picks the navigation item rather than a title with the same
        // text.
        compose.onNode(hasText(S.countries) and hasClickAction()).performClick()
        // Germany on screen is taken as the sign that the list has loaded.
        if (waitForList) waitFor { shown("Germany") }
    }

    private fun bindThisDevice() {
        // Registers this installation for u1 so the server accepts connect requests from it.
        server.state.devices["u1"] = mutableListOf(BoundDevice(DeviceUtils.getDeviceId(app), "Phone", "fp", 0L))
    }

    private fun pickAndConfirm(name: String) {
        compose.onNodeWithText(name).performClick()
        // Picking a country asks for confirmation before switching.
        compose.onNodeWithText(S.switchVpnServer).assertExists()
        compose.onNodeWithText(S.confirm).performClick()
    }

    /**
     * Both texts appear only on Home once the tunnel is up.
     */
    private fun onHomeConnected() = shown(S.connectionStatus) && shown(S.connected)

    @Test
    fun listsCountriesByNameShowsTheCacheOnTheNextVisitAndRefreshesOnPull() {
        openCountries()
        val names = listOf("Germany", "Japan", "Singapore", "United Kingdom", "United States")
        val tops = names.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // Row tops in ascending order mean the rows follow the alphabetical order of names.
        assertEquals(tops.sorted(), tops)
        // At least one row carries the maintenance label.
        compose.onNodeWithText(S.underMaintenance).assertExists()

        // Second visit: the request hangs, yet the list is there from the screen cache.
        val gate = CountDownLatch(1)
        // The handler waits up to 20 s on the gate and then answers 503, so the next request stays
        // in flight until countDown.
        server.route("GET", countriesPath) { gate.await(20, TimeUnit.SECONDS); error(503, "busy") }
        compose.onNode(hasText(S.home) and hasClickAction()).performClick()
        waitFor { shown(S.connectionStatus) }
        val before = countriesCalls()
        openCountries(waitForList = false)
        // Once the hanging request is recorded, any list on screen must have come from the cache.
        waitFor { countriesCalls() > before }
        assertTrue(shown("Germany"))
        gate.countDown()

        // A pull while the server fails keeps the list: the screen cache is replaced only by a new list.
        val beforeFailedPull = countriesCalls()
        // A swipe down on the lazy list triggers pull-to-refresh.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        waitFor { countriesCalls() > beforeFailedPull }
        // Retry must not appear within 3 s; runCatching turns waitFor's timeout into a failure
        // result.
        assertTrue(runCatching { waitFor(3_000) { shown(S.retry) } }.isFailure)
        assertTrue(shown("Germany"))

        // Puts the normal countries route back in place of the hanging one.
        server.installCountries()
        val beforePull = countriesCalls()
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        waitFor { countriesCalls() > beforePull }
        // A successful refresh shows the list with no connection error text.
        waitFor { shown("Germany") && !shown(S.checkInternetConnection) }
    }

    @Test
    fun serverDownWithoutCacheShowsErrorAndRetryListsOnceItIsBack() {
        // Keeps the port so a new server can take the address the app already uses.
        val port = server.port
        server.stop()
        openCountries(waitForList = false)
        waitFor { shown(S.checkInternetConnection) }
        compose.onNodeWithText(S.retry).assertExists()

        // Copies the old tokens so the app's stored login stays valid on the new server.
        restarted = ApiServer(port).start().also { it.state.tokens.putAll(server.state.tokens) }
        compose.onNodeWithText(S.retry).performClick()
        waitFor { shown("Germany") }
    }

    @Test
    fun pickingACountryWhileDisconnectedStoresItConnectsThereAndGoesHome() {
        bindThisDevice()
        openCountries()
        pickAndConfirm("Japan")
        // The longer timeout covers the whole connect and the tunnel start.
        waitFor(40_000) { onHomeConnected() }
        assertEquals("jp", SelectedCountryManager.getInstance(app).getSelectedRegion())
        assertTrue(shown("Japan"))
        assertEquals("jp", server.state.sessions.getValue("u1").region)
        // Analytics events reach the server asynchronously, so this is polled rather than asserted
        // at once.
        waitFor { server.state.events.any { it["event"] == "UIN_COUNTRY_SELECTED" && "Japan" in it["data"].toString() } }
    }

    @Test
    fun autoMatchWhileConnectedReconnectsWithAnEmptyRegion() {
        bindThisDevice()
        openCountries()
        pickAndConfirm("Japan")
        waitFor(40_000) { onHomeConnected() }

        openCountries()
        val disconnects = server.state.events.count { it["event"] == "VPN_DISCONNECTED" }
        pickAndConfirm(S.autoMatch)
        waitFor { server.state.events.count { it["event"] == "VPN_DISCONNECTED" } > disconnects } // the tunnel went down
        // An empty region string in the connect body is how auto-match is requested.
        waitFor(40_000) { server.state.calls.any { it.path.endsWith("/connect/") && "\"region\":\"\"" in it.body } }
        waitFor(40_000) { onHomeConnected() }
        // Auto-match leaves no stored region.
        assertEquals(null, SelectedCountryManager.getInstance(app).getSelectedRegion())
        assertEquals("us", server.state.sessions.getValue("u1").region) // the server's auto-match
        assertTrue(server.state.events.any { it["event"] == "UIN_AUTO_MATCH_SELECTED" })
    }

    @Test
    fun connectionErrorDuringASwitchShowsTheErrorDialogOnCountries() {
        // Countries waits for the list before picking.
        openCountries() // this device is not bound: the server refuses the connect
        pickAndConfirm("Japan")
        waitFor { shown(S.deviceNotFound) }
        compose.onNodeWithText(S.connectionError).assertExists()
        compose.onNodeWithText("OK").performClick()
        // After OK, the Countries list is still shown and Home is not.
        assertTrue(shown("Singapore") && !shown(S.connectionStatus))
    }

    @Test
    fun vpnPermissionAllowedGoesOnWithTheSwitch() {
        bindThisDevice()
        openCountries()
        pickAndConfirm("Germany")
        // This test did not pre-grant the permission, so the switch launched the permission
        // request.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        // Replying with RESULT_OK, after prepare now reports the permission as granted, lets the
        // switch to Germany go on.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitFor(40_000) { server.state.sessions["u1"]?.region == "de" }
    }

    @Test
    fun screenCacheOlderThanADayIsNotShownFirst() {
        val cache = CountriesCache(app)
        // Saving stamps the cache with the current time, which the next lines overwrite.
        cache.saveCountries(listOf(Country("Atlantis", "at", "🏝", "Available")))
        // Aged past 24 h: the screen waits for the server instead of showing it.
        app.getSharedPreferences("countries_cache", Context.MODE_PRIVATE).edit()
            .putLong("cache_time", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit()
        val gate = CountDownLatch(1)
        server.route("GET", countriesPath) { gate.await(20, TimeUnit.SECONDS); error(503, "busy") }
        openCountries(waitForList = false)
        waitFor { countriesCalls() > 0 }
        // The request is hanging, so nothing is shown yet: the day-old cache was not used first.
        assertTrue(!shown("Atlantis"))
        gate.countDown()
        // Once the 503 arrives, the screen falls back to the stale cache.
        waitFor { shown("Atlantis") } // a failed fetch still falls back to any cache
    }

    @Test
    fun repositoryAnswersFromItsCacheForFiveMinutes() = runBlocking {
        val token = server.state.tokens.keys.first()
        val repository = CountriesRepository()
        val first = repository.getCountries("u1", token, "zh-CN").getOrThrow()
        assertEquals("日本", first.first { it.region == "jp" }.countryName)
        repository.getCountries("u1", token, "zh-CN")
        // The second call was answered from the repository's cache, so only one request reached
        // the server.
        assertEquals(1, countriesCalls())
        // Through reflection, backdates the private fetch timestamp by five minutes, so the next
        // call treats the cache as expired and fetches again.
        repository.javaClass.getDeclaredField("lastFetchTime").apply { isAccessible = true }
            .setLong(repository, System.currentTimeMillis() - 5 * 60 * 1000L)
        repository.getCountries("u1", token, "zh-CN")
        assertEquals(2, countriesCalls())
    }

    @Test
    fun refusalShowsTheServersMessageAndNoNetworkItsOwnText() {
        openCountries(waitForList = false)
        // The refusal text comes straight from the server's reply.
        waitFor { shown("Invalid or expired token") }
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Removes the active network, so a retry shows the app's own no-internet text instead of a
        // server message.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        compose.onNodeWithText(S.retry).performClick()
        waitFor { shown(S.noInternetConnection) }
    }
}
