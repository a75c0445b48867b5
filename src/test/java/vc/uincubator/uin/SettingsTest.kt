/*
 * Drives Settings-tab flows of MainActivity under Robolectric against a test server: language
 * switching, logout, help pages and contact links. A rule chain seeds state before the compose
 * rule launches the activity, so the first screen already sees a login, a bound device and a
 * selected country. Help pages open in dialogs holding a WebView, and their URLs are read from the
 * latest shown dialog through Robolectric's shadows. Results are checked in the UI, in shadows of
 * started activities and toasts, and in the calls, events and sessions the server recorded.
 */
package vc.uincubator.uin

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.api.BoundDevice
import vc.uincubator.uin.data.SelectedCountryManager
import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.data.model.Country
import vc.uincubator.uin.localization.ChineseStrings as Z
import vc.uincubator.uin.localization.EnglishStrings as S
import vc.uincubator.uin.utils.DeviceUtils

/**
 * Language, logout, FAQ, About us and Contact us, from the Settings tab. On a phone-sized
 * screen: on Robolectric's default 320x470 dp the Settings rows end below the bottom bar.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SettingsTest {
    /**
     * Built per test before the rule chain runs, so its login and device seeding can use it.
     */
    private val server = TestHost.startServer()
    /**
     * Not a rule on its own: the chain wraps it, so seeding happens before the launch.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    // Before MainActivity starts: logged in as u1, this device bound, Japan selected, the VPN allowed.
    @get:Rule
    val rules = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                TestHost.login(server)
                // The id is the one this app instance computes, so the screens treat the current
                // device as bound.
                server.state.devices["u1"] = mutableListOf(BoundDevice(DeviceUtils.getDeviceId(app), "Phone", "fp", 0))
                SelectedCountryManager.getInstance(app).setSelectedCountry(Country("Japan", "jp", "", "Available"))
                // A null prepare result is how VpnService.prepare reports that the user has
                // already consented, so connecting needs no permission dialog.
                ShadowVpnService.setPrepareResult(null)
                base.evaluate()
            }
        }
    }.around(compose)

    @After
    fun stop() = TestHost.stop()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits at most 10 s for an exact-text match.
     */
    private fun waitShown(text: String) = compose.waitUntil(10_000) { shown(text) }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Scrolls first because rows can sit below the bottom bar.
     */
    private fun clickRow(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Returns whether the event reached the server within TestHost.waitFor's limit, for the caller
     * to assert.
     */
    private fun eventSent(event: String) = TestHost.waitFor { server.state.events.any { it["event"] == event } }

    /** The url the WebView of the topmost dialog loaded. */
    private fun loadedUrl(): String? {
        // Lets the click finish composing the dialog before its view tree is searched.
        compose.waitForIdle()
        // Depth-first search of the view tree; returns the first WebView found or null.
        fun find(v: View): WebView? = v as? WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Returns null if the dialog holds no WebView; window!! throws if the dialog has no
        // window.
        return find(ShadowDialog.getLatestDialog().window!!.decorView)?.let { shadowOf(it).lastLoadedUrl }
    }

    // Each dialog has its close button; the topmost one comes last.
    private fun close() = compose.onAllNodesWithContentDescription(S.back).onLast().performClick()

    // The services answer the view model's start-up status check first, as on a device.
    private fun connect(connectText: String, almostReady: String) {
        // Lets the services finish the start-up status check before the tap.
        TestHost.runStartedServices()
        compose.onNodeWithText(connectText).performScrollTo().performClick()
        waitShown(almostReady)
    }

    private fun openAboutUs() {
        click(S.settings)
        click(S.aboutUs)
        // The Privacy Policy row is the sign that the About us page is showing.
        waitShown(S.privacyPolicy)
    }

    @Test
    fun chineseFollowsAtOnceAndPersists() {
        click(S.settings)
        click(S.language)
        click("中文")
        // The labels change without a restart.
        compose.onNodeWithText(Z.settings).assertIsDisplayed()
        compose.onNodeWithText(Z.language).assertIsDisplayed()
        val country = SelectedCountryManager.getInstance(app).selectedCountry
        // The stored country "Japan" comes back under its Chinese name once the countries request
        // is repeated with the zh-CN language header.
        assertTrue(TestHost.waitFor { country.value?.countryName == "日本" })
        assertTrue(server.state.calls.any { it.path.endsWith("/countries/") && it.headers["x-lang"] == "zh-CN" })

        // Recreating the activity checks that the chosen language was stored, not just held in
        // memory.
        compose.activityRule.scenario.recreate()
        click(Z.settings)
        compose.onNodeWithText(Z.language).assertIsDisplayed()
        click(Z.home)
        compose.onNodeWithText("日本").assertIsDisplayed()
        // The view model's status texts follow the stored language too.
        connect(Z.connect, Z.statusAlmostReady)
    }

    @Test
    fun logoutWhileConnectedDisconnectsFirst() {
        connect(S.connect, S.statusAlmostReady)
        assertTrue(TestHost.waitFor { shown(S.connected) })
        click(S.settings)
        click(S.logout)
        // The service has not yet stopped the tunnel: the overlay waits on it, with the token kept.
        compose.onNodeWithText(S.disconnectingVpn).assertIsDisplayed()
        assertNotNull(TokenManager(app).getToken())
        // Logout completes once the tunnel stops: the login screen shows and the server holds no
        // sessions.
        assertTrue(TestHost.waitFor { shown(S.loginWithUIChat) && server.state.sessions.isEmpty() })
        assertNull(TokenManager(app).getToken())
    }

    @Test
    fun faqOpensWebViewAndSendsEvent() {
        click(S.settings)
        click(S.faq)
        // Two matches: the Settings row and the open page's title.
        compose.onAllNodesWithText(S.faq).assertCountEquals(2)
        assertEquals("https://assets.example/help/faq.html", loadedUrl())
        assertTrue(eventSent("UIN_FAQ_TAPPED"))
        close()
        compose.onAllNodesWithText(S.faq).assertCountEquals(1)
    }

    @Test
    fun aboutUsRowsWork() {
        openAboutUs()
        compose.onNodeWithText(S.appVersion, substring = true).assertIsDisplayed()
        clickRow(S.officialWebsite)
        assertEquals("https://assets.example/", loadedUrl())
        assertTrue(eventSent("UIN_OFFICIAL_WEBSITE_TAPPED"))
        close()
        clickRow(S.termsOfService)
        assertEquals("https://assets.example/help/terms.html", loadedUrl())
        compose.onAllNodesWithText(S.termsOfService).assertCountEquals(2) // the row and the page's title
        close()
        clickRow(S.privacyPolicy)
        assertEquals("https://assets.example/help/privacy.html", loadedUrl())
        close()

        clickRow(S.contactEmail)
        // nextStartedActivity removes the intent from Robolectric's queue, so each later read sees
        // only newer starts.
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@assets.example", mail.dataString)
        assertTrue(eventSent("UIN_CONTACT_EMAIL_TAPPED"))
        clickRow(S.contactUs)
        waitShown(S.officialUIChatAccount)
    }

    @Test
    fun contactUsOpensUIChatOrToasts() {
        openAboutUs()
        clickRow(S.contactUs)
        click(S.officialUIChatAccount)
        // Each tap starts a UIChat message intent; reading it right after the tap pairs intent and
        // button.
        assertEquals("uichat://uin-message?username=HelpdeskPrimary", shadowOf(app).nextStartedActivity.dataString)
        click(S.officialUIChatCustomerService)
        assertEquals("uichat://uin-message?username=HelpdeskSecondary", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(eventSent("UIN_CONTACT_OFFICIAL_TAPPED") && eventSent("UIN_CONTACT_UIN_OFFICIAL_TAPPED"))

        // From here on Robolectric throws ActivityNotFoundException for intents no installed app
        // handles, so UIChat looks uninstalled and the app must show a toast.
        shadowOf(app).checkActivities(true)
        click(S.officialUIChatAccount)
        assertEquals(S.uichatNotFound, ShadowToast.getTextOfLatestToast())
    }
}
