/*
 * Checks what MainActivity shows on start, with and without a stored login, and that the bottom
 * tabs switch screens. A rule chain logs in before the compose rule launches the activity, except
 * for the test that needs the login screen.
 */
package vc.uincubator.uin

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vc.uincubator.uin.localization.EnglishStrings

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = TestHost.startServer()
    /**
     * Dispatchers.Main makes effects resume on the test thread instead of a worker thread.
     */
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    private var loggedIn = false

    @get:Rule
    val rules = RuleChain.outerRule { base, description ->
        loggedIn = description.methodName != "withoutTokenShowsLogin"
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                if (loggedIn) TestHost.login(server)
                base.evaluate()
            }
        }
    }.around(compose)

    @After
    fun stop() = TestHost.stop()

    @Test
    fun withoutTokenShowsLogin() {
        compose.onNodeWithText(EnglishStrings.loginWithUIChat).assertIsDisplayed()
    }

    @Test
    fun tabsSwitchScreens() {
        compose.onNodeWithText(EnglishStrings.connectionStatus).assertExists()
        compose.onNodeWithText(EnglishStrings.countries).performClick()
        // Waits for the country list to load, with a row for Germany, before leaving the tab.
        TestHost.waitFor { compose.onAllNodesWithText("Germany").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(EnglishStrings.settings).performClick()
        compose.onNodeWithText(EnglishStrings.logout).assertExists()
        compose.onNodeWithText(EnglishStrings.home).performClick()
        compose.onNodeWithText(EnglishStrings.connectionStatus).assertExists()
    }
}
