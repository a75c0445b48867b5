package vc.uincubator.uin

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import dev.dev7.lib.v2ray.V2rayController
import java.net.ConnectException
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import stubs.api.BoundDevice
import vc.uincubator.uin.utils.DeviceUtils
import vc.uincubator.uin.vpn.V2rayService
import vc.uincubator.uin.vpn.VlessVpnService
import vc.uincubator.uin.vpn.VpnViewModel

/** Session upkeep of VlessVpnService (status check, heartbeat), a tunnel failing its probe, a disconnect. */
@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val server = TestHost.startServer()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val broadcasts get() = shadowOf(app).broadcastIntents.map { it.action }
    private val errorSent get() = shadowOf(app).broadcastIntents
        .lastOrNull { it.action == VlessVpnService.VPN_ERROR_ACTION }?.getStringExtra("error")
    private val vlessUrl = "vless://b831381d-6324-4d53-ad4f-8cda48b30811@127.0.0.1:443?type=tcp#UIN"
    private fun heartbeats() = server.state.calls.count { it.path.endsWith("/connection/heartbeat/") }

    /** A created VlessVpnService whose coroutines run on [scheduler], so their delays pass in virtual time. */
    private fun serviceOn(scheduler: TestCoroutineScheduler) = Robolectric.buildService(VlessVpnService::class.java).create().also {
        VlessVpnService::class.java.getDeclaredField("serviceScope").apply { isAccessible = true }
            .set(it.get(), CoroutineScope(StandardTestDispatcher(scheduler) + SupervisorJob()))
    }

    @Before
    fun logInOnBoundDevice() {
        TestHost.login(server)
        ShadowVpnService.setPrepareResult(null) // the user allowed the VPN earlier
        server.state.devices["u1"] = mutableListOf(BoundDevice(DeviceUtils.getDeviceId(app), "Phone", "fp", 0L))
    }

    @After
    fun stop() = TestHost.stop()

    @Test
    fun statusCheckOfAStartingViewModelIsAnswered() {
        val first = VpnViewModel(app)
        assertTrue(TestHost.waitFor { VlessVpnService.VPN_DISCONNECTED_ACTION in broadcasts })
        first.toggleVpn()
        assertTrue(TestHost.waitFor { first.vpnState.value.isConnected })
        shadowOf(app).clearBroadcastIntents()

        // A view model started again (as after the activity is recreated) asks the running service.
        val second = VpnViewModel(app)
        assertTrue(TestHost.waitFor { second.vpnState.value.isConnected })
        assertEquals(listOf(VlessVpnService.VPN_CONNECTED_ACTION), broadcasts)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun threeNotConnectedHeartbeatsStopTheVpn() {
        // The service's coroutines run on a test scheduler, so its 60 s heartbeat ticks pass in virtual time.
        val scheduler = TestCoroutineScheduler()
        val controller = serviceOn(scheduler)
        fun runUntil(stepMs: Long, condition: () -> Boolean) = (1..400).any {
            generateSequence { shadowOf(app).nextStartedService }.forEach {
                // The server ends the session once the app holds its node, before the connect intent runs,
                // so every heartbeat is answered "not connected".
                if (it.action == VlessVpnService.ACTION_CONNECT) server.state.sessions.clear()
                controller.withIntent(it).startCommand(0, 1)
            }
            scheduler.advanceTimeBy(stepMs)
            scheduler.runCurrent()
            ShadowLooper.idleMainLooper()
            condition().also { if (!it) Thread.sleep(50) }
        }

        val model = VpnViewModel(app)
        model.toggleVpn()
        assertTrue(runUntil(1_000) { model.vpnState.value.isConnected })
        assertTrue(runUntil(10_000) { VlessVpnService.VPN_ERROR_ACTION in broadcasts })

        assertEquals(3, heartbeats())
        assertEquals("VPN session expired, please reconnect", errorSent)
        assertFalse(model.vpnState.value.isConnected)
        // The stop that follows the error (VPN_DISCONNECTED) leaves the error for Home's dialog.
        assertTrue(VlessVpnService.VPN_DISCONNECTED_ACTION in broadcasts.dropWhile { it != VlessVpnService.VPN_ERROR_ACTION })
        assertEquals(errorSent, model.vpnState.value.error)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 10808) }
    }

    @Test
    fun tunnelFailingItsProbeReportsAnErrorAndClosesTheInbound() {
        // The probe target (this server) goes away once the app holds its node, before the service
        // starts the tunnel.
        TestHost.beforeStart = { if (it.action == VlessVpnService.ACTION_CONNECT) server.stop() }
        val model = VpnViewModel(app)
        model.toggleVpn()
        assertTrue(TestHost.waitFor { errorSent != null && !model.vpnState.value.isConnecting })

        assertEquals("Failed to establish VPN: V2ray initialization failed", errorSent)
        assertFalse(VlessVpnService.VPN_CONNECTED_ACTION in broadcasts)
        assertFalse(model.vpnState.value.isConnected)
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 10808) }
    }

    @Test
    fun coreThatDropsItsInboundFailsTheStart() {
        // The core goes away right after it opened its inbound, so the start's probe is refused.
        thread(isDaemon = true) {
            while (runCatching { Socket("127.0.0.1", 10808).close() }.isFailure) Thread.sleep(5)
            V2rayController.stopV2ray(app)
        }
        assertFalse(runBlocking { V2rayService(app).start(vlessUrl) })
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun disconnectWhileConnectedIsNoError() {
        val scheduler = TestCoroutineScheduler()
        val controller = serviceOn(scheduler)
        controller.withIntent(Intent(VlessVpnService.ACTION_CONNECT).putExtra(VlessVpnService.EXTRA_CONFIG, vlessUrl))
            .startCommand(0, 1)
        // V2ray starts on real IO threads; the 2 s before CONNECTED pass on the test scheduler.
        assertTrue(TestHost.waitFor { scheduler.advanceTimeBy(500); scheduler.runCurrent(); VlessVpnService.VPN_CONNECTED_ACTION in broadcasts })

        // The monitor now waits in its 10 s delay when the user disconnects.
        controller.withIntent(Intent(VlessVpnService.ACTION_DISCONNECT)).startCommand(0, 2)
        scheduler.runCurrent()
        assertEquals(1, broadcasts.count { it == VlessVpnService.VPN_DISCONNECTED_ACTION })
        val texts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertTrue(texts.toString(), texts.none { it.startsWith("VPN error") })
    }
}
