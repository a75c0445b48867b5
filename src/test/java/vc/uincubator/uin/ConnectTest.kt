package vc.uincubator.uin

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.api.BoundDevice
import stubs.api.VpnSession
import vc.uincubator.uin.data.SelectedCountryManager
import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.data.model.Country
import vc.uincubator.uin.localization.EnglishStrings
import vc.uincubator.uin.utils.DeviceUtils

/** Connect and disconnect from Home, and the errors the connect dialog shows. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * Created in a field initializer, so it exists before any rule runs and the login in the rule
     * chain can use it.
     */
    private val server = TestHost.startServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use reads the stored id again; DeviceUtils keeps the id stable, so it
     * matches what the app sends.
     */
    private val deviceId get() = DeviceUtils.getDeviceId(app)

    // Logged in as u1 with Japan selected before MainActivity starts.
    @get:Rule
    val rules = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                TestHost.login(server)
                SelectedCountryManager.getInstance(app).setSelectedCountry(Country("Japan", "jp", "", "Available"))
                base.evaluate()
            }
        }
    }.around(compose)

    @After
    fun stop() = TestHost.stop()

    /**
     * True if any node has exactly this text. It never throws, so it can serve as a polling
     * condition.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun bindDevice() {
        // Without this binding the server refuses connect with device not found, which
        // unboundDeviceOpensDevices depends on.
        server.state.devices["u1"] = mutableListOf(BoundDevice(deviceId, "Phone", "fp", System.currentTimeMillis()))
    }

    // The services run first, as on a device: the view model's start-up status check is answered.
    private fun clickConnect() {
        TestHost.runStartedServices()
        compose.onNodeWithText(EnglishStrings.connect).performScrollTo().performClick()
    }

    // Robolectric's VpnService.prepare asks for the permission, as for a new user; the user allows it.
    private fun clickConnectAndAllowVpn() {
        clickConnect()
        compose.waitForIdle()
        // This is the permission intent from the app's prepare call. Setting the prepare result to
        // null before replying makes later prepare calls report the permission as granted.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
    }

    private fun connect() {
        bindDevice()
        clickConnectAndAllowVpn()
        // The view model waits on the service at its last status message until VPN_CONNECTED.
        compose.waitUntil(10_000) { shown(EnglishStrings.statusAlmostReady) }
        // TestHost.waitFor returns false instead of throwing, so assertTrue turns a timeout into a
        // test failure.
        assertTrue(TestHost.waitFor { shown(EnglishStrings.connected) })
    }

    @Test
    fun connectShowsConnectedTimerAndIp() {
        connect()
        // single fails the test if the app made no connect call or more than one.
        val call = server.state.calls.single { it.path.endsWith("/connection/connect/") }
        val body = Gson().fromJson(call.body, Map::class.java)
        // The app sends its UI language in this header; under the English strings it is en.
        assertEquals("en", call.headers["x-lang"])
        assertEquals("jp", body["region"])
        assertEquals(deviceId, body["deviceId"])
        assertEquals("jp", server.state.sessions["u1"]?.region)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "vc.uincubator.uin.VPN_CONNECTED" })
        // Waits for the IP lookup result to appear on Home.
        compose.waitUntil(5_000) { shown("127.0.0.1") }
        // The timer counts from the connection time.
        Thread.sleep(1_100)
        // The real sleep moves wall-clock time past one second, and the clock advance lets Compose
        // redraw. The timer must then be past 00:00:00 but still under ten seconds, which the
        // 00:00:0 prefix checks.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("00:00:00").assertDoesNotExist()
        compose.onNodeWithText("00:00:0", substring = true).assertIsDisplayed()
    }

    @Test
    fun disconnectEndsSession() {
        connect()
        compose.onNodeWithText(EnglishStrings.disconnect).performScrollTo().performClick()
        // The status text and the removal of the server's session must both hold at once.
        assertTrue(TestHost.waitFor { shown(EnglishStrings.disconnected) && server.state.sessions.isEmpty() })
        assertTrue(server.state.calls.any { it.path.endsWith("/connection/disconnect/") })
    }

    private fun connectShowsError(error: String) {
        // The permission is pre-granted, so the flow goes straight to the server's answer with no
        // request to reply to.
        ShadowVpnService.setPrepareResult(null)
        clickConnect()
        compose.waitUntil(10_000) { shown(error) }
        compose.onNodeWithText(EnglishStrings.connectionError).assertIsDisplayed()
    }

    @Test
    fun notLoggedInAsksToLogIn() {
        // Clears the token the rule stored, so the app sees a logged-out user.
        TokenManager(app).clearToken()
        connectShowsError(EnglishStrings.pleaseLoginFirst)
    }

    @Test
    fun unboundDeviceOpensDevices() {
        connectShowsError(EnglishStrings.deviceNotFound)
        // Closing the device-not-found dialog is expected to open the Devices screen.
        compose.onNodeWithText("OK").performClick()
        compose.waitUntil(5_000) { shown(EnglishStrings.devices) }
    }

    @Test
    fun serverSaysAlreadyConnected() {
        bindDevice()
        server.state.sessions["u1"] = VpnSession("jp", deviceId, System.currentTimeMillis())
        connectShowsError(EnglishStrings.alreadyConnected)
    }
}
