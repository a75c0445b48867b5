package vc.uincubator.uin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.utils.DeviceUtils
import stubs.api.BoundDevice
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the app as a user would: MainActivity under Robolectric against the API server stand-in.
 * It prints the texts on screen and saves a screenshot after the start and after each step.
 * Run it with the README's start command; system properties:
 *   launch.loggedIn=true        store a login (and bind this device) before the start
 *   launch.steps=Countries,...  texts or icon descriptions to tap in turn, or deep links (uin://open?page=settings)
 *   launch.wait=3000            milliseconds of real time to let each step run in the app
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    private val server = TestHost.startServer()

    // The login is stored before the rule starts MainActivity.
    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // The user allowed the VPN earlier: VpnService.prepare gives no permission intent.
                ShadowVpnService.setPrepareResult(null)
                if (System.getProperty("launch.loggedIn") == "true") {
                    TestHost.login(server, "demo")
                    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
                    server.state.devices["demo"] = mutableListOf(
                        BoundDevice(DeviceUtils.getDeviceId(context), DeviceUtils.getDeviceName(), DeviceUtils.getDeviceFingerprint(), System.currentTimeMillis())
                    )
                }
                base.evaluate()
            }
        }
    }.around(compose)

    @After
    fun stop() = TestHost.stop()

    @Test
    fun launch() {
        println("API server stand-in: ${server.baseUrl}; logged in: ${TokenManager(compose.activity).hasValidToken()}")
        show("start")
        System.getProperty("launch.steps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { i, step ->
                if (step.contains("://")) {
                    TestHost.deliver(compose.activity, step)
                } else {
                    tap(step)
                }
                runFor(System.getProperty("launch.wait", "3000").toLong())
                show("step${i + 1}")
            }
    }

    /** Taps the topmost node with [label] as text or icon description: a dialog's before the screen's under it. */
    private fun tap(label: String) {
        val matcher = hasText(label) or hasContentDescription(label)
        val nodes = compose.onAllNodes(matcher).fetchSemanticsNodes()
        fun rootOf(node: SemanticsNode): SemanticsNode = node.parent?.let(::rootOf) ?: node
        // Roots come in window order, so the last match's root is the topmost window.
        val top = nodes.lastOrNull()?.let { rootOf(it).id }
        val node = compose.onAllNodes(matcher)[nodes.indexOfFirst { rootOf(it).id == top }.coerceAtLeast(0)]
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    /** Lets [ms] of real time pass in the app: recorded services started, the main looper's clock following
     *  real time (the view models' delays come due) and Compose run. */
    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (last < end) {
            TestHost.runStartedServices()
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }

    private fun show(name: String) {
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        val decor = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name: ${texts.joinToString(" | ")}")
        shadowOf(compose.activity.application).nextStartedActivity?.let { println("== opened: ${it.data ?: it}") }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
        println("== screenshot: ${file.absolutePath}")
    }
}
