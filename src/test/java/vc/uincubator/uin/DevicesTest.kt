/*
 * Drives the device screens of MainActivity under Robolectric against a test server, seeding u1's
 * device list on the server directly and checking both what the screens show and what the server
 * stored. A rule chain sets up credentials before the compose rule launches the activity: a normal
 * login for most tests, or a token the server never issued for one test. The server's network
 * replies arrive off the test thread, so most steps wait, for at most 10 s, for text to appear or
 * disappear. The account's limit is two devices, and the tests drive the count to reach or pass
 * it.
 */
package vc.uincubator.uin

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.api.BoundDevice
import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.localization.EnglishStrings as S
import vc.uincubator.uin.utils.DeviceUtils

/** Devices: status in Settings and Devices, bind this device, remove a device, a refused bind. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    /**
     * A new test instance, and with it a new server, is built for each test method; it exists
     * before the rule chain runs, so the login step can use it.
     */
    private val server = TestHost.startServer()
    // Effects resume on the test thread (as on the device's main thread), not on the IO thread
    // that finished a request, so the screens' toasts have a looper.
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules = RuleChain.outerRule { base, description ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                // The branch is chosen by method name, so renaming that test silently gives it a
                // normal login.
                if (description.methodName == "unknownTokenShowsTheServersRefusal") {
                    // This token is not one the server issued, so the screen's status request is
                    // refused and shows the authentication error.
                    TokenManager(androidx.test.core.app.ApplicationProvider.getApplicationContext())
                        .saveToken("not-issued", "u1")
                } else {
                    TestHost.login(server)
                }
                base.evaluate()
            }
        }
    }.around(compose)

    @After
    fun stop() = TestHost.stop()

    /**
     * The getter reads compose.activity on each use, so it only works once the activity is
     * running.
     */
    private val thisDeviceId get() = DeviceUtils.getDeviceId(compose.activity)

    /**
     * Appends to u1's list, creating it if absent; bindOnServer("other") adds device "other" named
     * "Phone other" with fingerprint "fp-other".
     */
    private fun bindOnServer(vararg ids: String) {
        server.state.devices.getOrPut("u1") { mutableListOf() } +=
            ids.map { BoundDevice(it, "Phone $it", "fp-$it", System.currentTimeMillis()) }
    }

    /**
     * Matches exact text unless substring is set; fails with a timeout after 10 s.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openDevices() {
        compose.onNodeWithText(S.settings).performClick()
        // Requiring a click action picks the Devices row, not other nodes that also contain that
        // text.
        compose.onNode(hasText(S.devices) and hasClickAction()).performClick()
        waitForText(S.bindDeviceDescription)
    }

    /**
     * Requiring a click action selects the button, not other text that matches it.
     */
    private val bindButton = hasText(S.bindDevice) and hasClickAction()

    @Test
    fun settingsShowsCountAndDevicesShowsIntroIdAndServerList() {
        bindOnServer("other")
        compose.onNodeWithText(S.settings).performClick()
        // Both texts must sit in one merged node, the Devices row with its count, which only
        // appears once the status fetch has returned.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(S.devices) and hasText("1")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(hasText(S.devices) and hasClickAction()).performClick()
        waitForText("Phone other")
        compose.onNodeWithText(S.bindDeviceDescription).assertIsDisplayed()
        compose.onNodeWithText(S.maxDevicesPerAccount).assertIsDisplayed()
        // The id can appear more than once on the screen, so the first match is scrolled into
        // view.
        compose.onAllNodesWithText(thisDeviceId).onFirst().performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Phone other").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun bindingThisDeviceMarksItCurrentAndReachesTheLimit() {
        // One server-side device plus this one makes two, so after binding the label reads
        // "(2/2)".
        bindOnServer("other")
        openDevices()
        waitForText(S.canBindNewDevice)
        compose.onNode(bindButton).performScrollTo().performClick()
        compose.onNodeWithText(S.bindDeviceConfirmTitle).assertIsDisplayed()
        compose.onNodeWithText(S.confirmBind).performClick()
        waitForText(S.currentDevice)
        waitForText("${S.deviceLimitReached} (2/2)")
        compose.onNode(bindButton).assertIsNotEnabled()
        assertEquals(S.deviceBindSuccess, ShadowToast.getTextOfLatestToast())
        // New entries are appended, so last() is the device this screen just bound.
        val bound = server.state.devices.getValue("u1").last()
        assertEquals(thisDeviceId, bound.deviceId)
        assertEquals(DeviceUtils.getDeviceFingerprint(), bound.fingerprint)

        // Once a device is removed, the bind dialog opens ready again.
        compose.onAllNodes(hasContentDescription(S.remove)).onFirst().performScrollTo().performClick()
        // The remove icons carry only a content description, so a clickable node with the text is
        // the dialog's confirm button.
        compose.onNode(hasText(S.remove) and hasClickAction()).performClick()
        waitForText(S.canBindNewDevice)
        compose.onNode(bindButton).performScrollTo().performClick()
        compose.onNodeWithText(S.confirmBind).assertIsEnabled()
    }

    @Test
    fun removingDevicesAsksThenDropsEach() {
        bindOnServer("other", "second")
        openDevices()
        waitForText("Phone second")
        compose.onAllNodes(hasContentDescription(S.remove)).onFirst().performScrollTo().performClick()
        compose.onNodeWithText(S.removeDeviceConfirmTitle).assertIsDisplayed()
        compose.onNode(hasText(S.remove) and hasClickAction()).performClick()
        // The test expects the first remove icon to belong to "Phone other".
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Phone other").fetchSemanticsNodes().isEmpty() }
        assertEquals(S.deviceRemoveSuccess, ShadowToast.getTextOfLatestToast())
        // the dialog opens ready again for the next device
        compose.onNode(hasContentDescription(S.remove)).performScrollTo().performClick()
        compose.onNode(hasText(S.remove) and hasClickAction()).performClick()
        waitForText(S.noDevicesBound)
        assertEquals(0, server.state.devices.getValue("u1").size)
    }

    @Test
    fun refusedBindShowsFailureAndKeepsTheDialog() {
        openDevices()
        waitForText(S.noDevicesBound)
        // The screen loaded with no devices, so its bind button is enabled, but the server now
        // holds 2 and refuses.
        bindOnServer("a", "b") // another phone fills the account after the screen loaded
        compose.onNode(bindButton).performScrollTo().performClick()
        compose.onNodeWithText(S.confirmBind).performClick()
        assertTrue(TestHost.waitFor { ShadowToast.getTextOfLatestToast() != null })
        // The server's reason follows the localized failure text after a colon.
        assertEquals("${S.deviceBindFailed}: Device limit reached (2/2)", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText(S.bindDeviceConfirmTitle).assertIsDisplayed()
        compose.onNodeWithText(S.confirmBind).assertIsDisplayed()
    }

    @Test
    fun unknownTokenShowsTheServersRefusal() {
        openDevices()
        waitForText("${S.error}: ${S.authenticationRequired}")
        // The status request must carry the stored token in the x-auth-token header.
        assertTrue(server.state.calls.any { it.path.endsWith("/device/status/") && it.headers["x-auth-token"] == "not-issued" })
        compose.onNode(bindButton).assertIsNotEnabled()
    }
}
