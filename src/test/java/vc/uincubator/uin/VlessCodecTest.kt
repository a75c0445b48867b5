package vc.uincubator.uin

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import stubs.api.BoundDevice
import vc.uincubator.uin.utils.DeviceUtils
import vc.uincubator.uin.vpn.VlessConfig
import vc.uincubator.uin.vpn.VlessProtocol
import vc.uincubator.uin.vpn.VlessVpnService
import vc.uincubator.uin.vpn.VpnViewModel

/** The VLESS codec - the share link the view model writes, and the protocol's header bytes. */
@RunWith(RobolectricTestRunner::class)
class VlessCodecTest {
    private val uuid = "b831381d-6324-4d53-ad4f-8cda48b30811"
    /**
     * The 16 bytes of the fixed UUID, parsed once, form part of every expected request header
     * below.
     */
    private val uuidBytes = VlessProtocol.parseUuid(uuid)

    /**
     * Runs after every test, including those that started no server, since TestHost.stop accepts a
     * null server.
     */
    @After
    fun stop() = TestHost.stop()

    @Test
    fun linkTheViewModelWritesParsesBackToTheServersNode() {
        // Must come first: it resets the fake keystore and sets uin.host, which login and the view
        // model both rely on.
        val server = TestHost.startServer()
        val app = ApplicationProvider.getApplicationContext<Application>()
        TestHost.login(server)
        ShadowVpnService.setPrepareResult(null) // the user allowed the VPN earlier
        // Binds this machine's device id to u1, so the device list holds the id the app sends.
        server.state.devices["u1"] = mutableListOf(BoundDevice(DeviceUtils.getDeviceId(app), "Phone", "fp", 0L))
        VpnViewModel(app).toggleVpn()
        var link: String? = null
        for (i in 1..200) {
            ShadowLooper.idleMainLooper()
            // Each round drains every recorded start, so intents with other actions are consumed
            // and dropped; 200 rounds of 50 ms give about 10 s.
            link = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.action == VlessVpnService.ACTION_CONNECT }?.getStringExtra(VlessVpnService.EXTRA_CONFIG)
            if (link != null) break
            Thread.sleep(50)
        }

        // The node the server assigned: its region's REALITY settings, this machine as the address.
        val region = server.state.sessions.getValue("u1").region
        // SHA-256 of the text's UTF-8 bytes, used to rebuild the region's derived keys.
        val sha = { text: String -> MessageDigest.getInstance("SHA-256").digest(text.toByteArray()) }
        // nameUUIDFromBytes gives a version-3 (MD5) UUID of "vless-u1"; the public key is the
        // unpadded URL-safe Base64 of a 32-byte digest, and the short id is its first 4 bytes as 8
        // lowercase hex digits.
        val expected = VlessConfig(
            uuid = UUID.nameUUIDFromBytes("vless-u1".toByteArray()).toString(), host = URI(server.baseUrl).host, port = 443,
            encryption = "none", flow = "xtls-rprx-vision", security = "reality", sni = "www.example.com",
            fingerprint = "chrome", publicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(sha("reality-key-$region")),
            shortId = sha("short-id-$region").take(4).joinToString("") { "%02x".format(it) },
            type = "tcp", headerType = "none", remark = "UIN",
        )
        // If no connect intent appeared, link is null and the !! fails the test.
        assertEquals(expected, VlessConfig.parseVlessUrl(link!!))
    }

    @Test
    fun malformedLinksAreRejectedAndMissingParametersDefaulted() {
        // A scheme other than vless is rejected.
        assertNull(VlessConfig.parseVlessUrl("vmess://$uuid@host:443?type=tcp"))
        // A link without a query part is rejected, even with a fragment.
        assertNull(VlessConfig.parseVlessUrl("vless://$uuid@host:443#UIN"))
        // A port that is not a number is rejected.
        assertNull(VlessConfig.parseVlessUrl("vless://$uuid@host:port?type=tcp"))
        // Absent parameters take the protocol's defaults; percent-escapes are decoded.
        val config = VlessConfig.parseVlessUrl("vless://$uuid@host:443?sni=a%2Eb#My%20node")!!
        assertEquals(listOf("none", "none", "tcp", "a.b", "My node"),
            listOf(config.encryption, config.security, config.type, config.sni, config.remark))
    }

    @Test
    fun requestHeaderEncodesIpv4Ipv6AndDomainDestinations() {
        // Header prefix: version 0, the 16 UUID bytes, addon length 0, then the command; the port
        // follows big-endian.
        val prefix = byteArrayOf(0) + uuidBytes + byteArrayOf(0, VlessProtocol.CMD_TCP)
        // 0x01BB is port 443, type 1 marks IPv4, then the four address bytes.
        assertArrayEquals(prefix + byteArrayOf(0x01, 0xBB.toByte(), 1, 10, 0, 0, 1),
            VlessProtocol.createRequest(uuid, VlessProtocol.CMD_TCP, "10.0.0.1", 443))
        // Type 3 marks IPv6 here, unlike SOCKS5's 4: 2001:0db8, then 11 zero bytes, then 1, fill
        // the 16 address bytes.
        assertArrayEquals(prefix + byteArrayOf(0, 80, 3, 0x20, 0x01, 0x0d, 0xb8.toByte()) + ByteArray(11) + byteArrayOf(1),
            VlessProtocol.createRequest(uuid, VlessProtocol.CMD_TCP, "2001:db8::1", 80))
        // 0xC350 is port 50000, type 2 marks a domain, then a length byte of 11 and the ASCII
        // name.
        assertArrayEquals(prefix + byteArrayOf(0xC3.toByte(), 0x50, 2, 11) + "example.com".toByteArray(),
            VlessProtocol.createRequest(uuid, VlessProtocol.CMD_TCP, "example.com", 50000))
        assertThrows(IllegalArgumentException::class.java) { VlessProtocol.parseUuid("not-a-uuid") }
    }

    @Test
    fun responseIsVersionZeroWithItsAddonsSkipped() {
        // Version 0, addon length 2, two addon bytes, then payload 42, which must be the next byte
        // left unread.
        val reply = DataInputStream(ByteArrayInputStream(byteArrayOf(0, 2, 9, 9, 42)))
        assertTrue(VlessProtocol.parseResponse(reply))
        assertEquals(42, reply.readByte().toInt())
        assertFalse(VlessProtocol.parseResponse(DataInputStream(ByteArrayInputStream(byteArrayOf(1, 0)))))
        // A reply cut off after the version byte gives false rather than an exception.
        assertFalse(VlessProtocol.parseResponse(DataInputStream(ByteArrayInputStream(byteArrayOf(0)))))
    }

    @Test
    fun destinationOfAnIpv4PacketIsReadAndOthersAreNot() {
        // 0x45 is IPv4 with a 20-byte header, protocol 6 is TCP, bytes 16 to 19 hold the
        // destination, and bytes 22 and 23 hold the TCP destination port.
        val tcp = ByteArray(24).also {
            it[0] = 0x45; it[9] = 6
            byteArrayOf(93, 184.toByte(), 216.toByte(), 34).copyInto(it, 16)
            it[22] = 0x01; it[23] = 0xBB.toByte()
        }
        assertEquals("93.184.216.34" to 443, VlessProtocol.extractDestination(tcp))
        // 0x60 sets version 6, so the packet is not read.
        assertNull(VlessProtocol.extractDestination(tcp.copyOf().also { it[0] = 0x60 }))
        // Nineteen zero bytes are shorter than an IPv4 header and carry version 0.
        assertNull(VlessProtocol.extractDestination(ByteArray(19)))
    }
}
