package vc.uincubator.uin

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vc.uincubator.uin.localization.EnglishStrings

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = TestHost.startServer()
    private val compose = createAndroidComposeRule<MainActivity>()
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
        compose.onAllNodesWithText(EnglishStrings.home).onFirst().assertIsDisplayed()
        compose.onNodeWithText(EnglishStrings.countries).performClick()
        compose.onAllNodesWithText(EnglishStrings.selectCountry).onFirst().assertIsDisplayed()
        compose.onNodeWithText(EnglishStrings.settings).performClick()
        compose.onAllNodesWithText(EnglishStrings.logout).onFirst().assertIsDisplayed()
        compose.onNodeWithText(EnglishStrings.home).performClick()
        compose.onAllNodesWithText(EnglishStrings.connect, substring = true).onFirst().assertIsDisplayed()
    }
}
