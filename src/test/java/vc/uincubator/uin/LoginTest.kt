package vc.uincubator.uin

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vc.uincubator.uin.data.AppInstallationTracker
import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.localization.EnglishStrings as S

/** Login through UIChat, its callback, open-page deep links, analytics. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val server = TestHost.startServer()

    // Effects run on the test thread (the main looper) as on a device: the default unconfined test
    // dispatcher resumes a LaunchedEffect after an API call on the IO thread, where no toast can show.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = TestHost.stop()

    /** Runs the app (main looper, compose frames and effects, recorded services) until [condition] holds. */
    private fun await(condition: () -> Boolean) =
        assertTrue(TestHost.waitFor { compose.mainClock.advanceTimeByFrame(); compose.waitForIdle(); condition() })
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun sent(event: String) = server.state.events.count { it["event"] == event }
    private fun deliver(link: String) = TestHost.deliver(compose.activity, link)

    /** Taps the login button and returns the UIChat link the app opened. */
    private fun tapLogin(): Uri {
        compose.onNodeWithText(S.loginWithUIChat).performClick()
        await { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity.data!!
    }

    /** Stores a login and starts the activity again, as a later start of the app. */
    private fun restartLoggedIn() {
        if (TokenManager(app).getToken() == null) TestHost.login(server)
        compose.activityRule.scenario.recreate()
        await { shown(S.settings) }
    }

    /** Starts the activity again from [link], as when the system starts the app for it. */
    private fun startWith(link: String) {
        compose.mainClock.autoAdvance = false // the spinner's endless animation would keep Compose from idling
        // The scenario knows its activity by the intent it started with, so both carry the link.
        val launched = ActivityScenario::class.java.getDeclaredField("startActivityIntent")
            .apply { isAccessible = true }.get(compose.activityRule.scenario) as Intent
        launched.data = Uri.parse(link)
        compose.activity.intent.data = launched.data
        compose.activityRule.scenario.recreate()
    }

    @Test
    fun loginButtonOpensUichatWithServerPayload() {
        val link = tapLogin()
        assertEquals("uichat://uin-login", "${link.scheme}://${link.host}")
        assertEquals(server.state.secrets[link.getQueryParameter("secret")], link.getQueryParameter("payload"))

        shadowOf(app).checkActivities(true) // UIChat not installed
        compose.onNodeWithText(S.loginWithUIChat).performClick()
        await { ShadowToast.getTextOfLatestToast() == S.uichatNotFound }
        compose.onNodeWithText(S.loginWithUIChat).assertIsDisplayed()
    }

    @Test
    fun callbackLogsInAndSendsEventsWithDeviceInfo() {
        tapLogin()
        deliver("uin://login?userId=u7")
        await { shown(S.settings) }
        assertTrue(compose.onAllNodesWithText(S.connect, substring = true).fetchSemanticsNodes().isNotEmpty())
        val tokens = TokenManager(app)
        assertEquals("u7", tokens.getUserId())
        assertEquals("u7", server.state.tokens[tokens.getToken()])

        await { sent("UIN_APP_INSTALLED") == 1 && sent("UIN_USER_LOGGED_IN") == 1 }
        server.state.events.forEach {
            assertEquals("u7", it["userId"])
            val data = it["data"] as Map<*, *>
            assertEquals(Build.MODEL, data["deviceModel"])
            assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, data["appVersion"])
        }
    }

    @Test
    fun refusedTokenExchangeShowsToastAndStaysOnLogin() {
        tapLogin()
        server.state.secrets.clear() // the server no longer knows the secret the app holds
        deliver("uin://login?userId=u7")
        await { ShadowToast.getTextOfLatestToast()?.startsWith(S.failedToAuthenticate) == true }
        compose.onNodeWithText(S.loginWithUIChat).assertIsDisplayed()
        assertNull(TokenManager(app).getToken())
    }

    @Test
    fun loginLinkOnAFreshStartEndsTheSpinner() {
        // Started from a link with a token, the app opens; from UIChat's callback with the login's
        // secret (uuid), it trades the secret for a token.
        startWith("uin://login?token=t0")
        await { shown(S.settings) }
        server.state.secrets["secret-1"] = "payload-1"
        startWith("uin://login?userId=u7&uuid=secret-1")
        await { TokenManager(app).getUserId() == "u7" && shown(S.settings) }
    }

    @Test
    fun openLinkOpensTheTab() {
        restartLoggedIn()
        deliver("uin://open?page=countries")
        await { shown(S.selectCountry) }
        deliver("uin://open?page=settings")
        await { shown(S.logout) }
    }

    @Test
    fun installEventIsSentOnceAcrossStarts() {
        restartLoggedIn()
        await { AppInstallationTracker(app).hasTrackedInstallation() }
        restartLoggedIn()
        assertFalse(TestHost.waitFor(1_000) { sent("UIN_APP_INSTALLED") > 1 })
        assertEquals(1, sent("UIN_APP_INSTALLED"))
    }
}
