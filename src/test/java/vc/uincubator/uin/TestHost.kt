package vc.uincubator.uin

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import dev.dev7.lib.v2ray.V2rayController
import stubs.api.ApiServer
import vc.uincubator.uin.data.TokenManager

/**
 * The host side of a run (tests and the launcher): the fake AndroidKeyStore, the API server stand-in
 * with `uin.host` pointing the app at it, a stored login, and the services that startService recorded
 * (Robolectric only records them) started for real.
 */
object TestHost {
    private var server: ApiServer? = null
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var lastPort = 0

    /** Called with each recorded service intent just before it runs, e.g. to stop the server at that point. */
    var beforeStart: (Intent) -> Unit = {}

    fun startServer(): ApiServer {
        // AndroidViewModelFactory keeps the first test's Application in a static; each test has its own.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        FakeAndroidKeyStore.setUp()
        services.clear()
        // One port for the whole JVM: the app's API classes read the host once (companion BASE_URL).
        return ApiServer(lastPort).start().also {
            lastPort = it.port
            server = it
            System.setProperty("uin.host", it.baseUrl)
        }
    }

    /** Issues a token for [userId] on the server and stores it as the app's login. */
    fun login(server: ApiServer, userId: String = "u1"): String {
        val token = server.state.issueToken(userId)
        TokenManager(ApplicationProvider.getApplicationContext()).saveToken(token, userId)
        return token
    }

    /** Starts each service intent that startService recorded; one live instance per service class. */
    @Suppress("UNCHECKED_CAST")
    fun runStartedServices() {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        while (true) {
            val stopped = app.nextStoppedService ?: break
            services.remove(stopped.component?.className)?.destroy()
        }
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            beforeStart(intent)
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    /** Runs recorded services and the main looper until [condition] holds or [timeoutMs] passes. */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            runStartedServices()
            ShadowLooper.idleMainLooper()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** Delivers a deep link to the running activity as the system does for a singleTask activity. */
    fun deliver(activity: Activity, link: String) {
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    fun stop() {
        beforeStart = {}
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        // The V2ray core is process-wide: the next test starts on a closed inbound, whatever this one left.
        V2rayController.stopV2ray(ApplicationProvider.getApplicationContext())
        server?.stop()
        server = null
        System.clearProperty("uin.host")
    }
}
