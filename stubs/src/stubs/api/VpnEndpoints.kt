// Stand-in for the backend's VPN connection endpoints: connect (node + VLESS settings), disconnect, heartbeat, caller's IP.
package stubs.api

import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

private const val CONNECTION_BASE = "/api/v1/service/vpn/connection"

private fun digest(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

/** The node serving a region; its id is what connect returns as _id and heartbeat as nodeId. */
private fun nodeId(region: String) = "node-$region"

/**
 * One VLESS + REALITY node per served region. The node's address is this machine, so the app's
 * tunnel and its connectivity probe stay local. The REALITY key and short id are the region's own.
 */
private fun nodeSettings(region: String): Map<String, Any> = mapOf(
    "protocol" to "vless",
    "port" to 443,
    "encryption" to "none",
    "flow" to "xtls-rprx-vision",
    "security" to "reality",
    "sni" to "www.example.com",
    "fingerprint" to "chrome",
    "publicKey" to Base64.getUrlEncoder().withoutPadding().encodeToString(digest("reality-key-$region")),
    "shortId" to digest("short-id-$region").take(4).joinToString("") { "%02x".format(it) },
    "network" to "tcp",
)

/**
 * Connect assigns the region's node to a bound device of the token's user and opens the user's
 * session (state.sessions); a blank region means auto-match (the first served region). A second
 * connect to the session's region is refused; another region replaces the session (server switch).
 * Disconnect ends the session; heartbeat reports whether it still exists.
 */
fun ApiServer.installVpn() {
    route("POST", "$CONNECTION_BASE/connect/") { call ->
        val userId = call.userId
        if (userId == null || userId != call.header("X-User-Id")) return@route error(401, "Invalid or expired token")
        val body = call.json()
        val deviceId = body["deviceId"] as? String ?: ""
        if (state.devices[userId].orEmpty().none { it.deviceId == deviceId }) {
            return@route error(404, "Device not found")
        }
        val regions = servedCountries.map { it.region }
        val region = (body["region"] as? String).orEmpty().ifBlank { regions.first() }
        if (region !in regions) return@route error(400, "No node available in region $region")
        if (state.sessions[userId]?.region == region) {
            return@route error(409, "You are already connected to a VPN node")
        }
        state.sessions[userId] = VpnSession(region, deviceId, System.currentTimeMillis())
        val host = URI(baseUrl).host
        ok(
            mapOf(
                "_id" to nodeId(region),
                "server" to host,
                "ipAddress" to host,
                "protocol" to nodeSettings(region),
                // The user's VLESS client id.
                "uuid" to UUID.nameUUIDFromBytes("vless-$userId".toByteArray()).toString(),
            )
        )
    }

    route("POST", "$CONNECTION_BASE/disconnect/") { call ->
        val userId = call.userId
        if (userId == null || userId != call.header("X-User-Id")) return@route error(401, "Invalid or expired token")
        if (state.sessions.remove(userId) == null) return@route error(400, "You are not connected to a VPN node")
        ok(mapOf("success" to true, "message" to "Disconnected"))
    }

    route("POST", "$CONNECTION_BASE/heartbeat/") { call ->
        val userId = call.userId
        if (userId == null || userId != call.header("X-User-Id")) return@route error(401, "Invalid or expired token")
        val session = state.sessions[userId]
        ok(mapOf("success" to true, "connected" to (session != null), "nodeId" to session?.let { nodeId(it.region) }))
    }

    // The caller's IP as the outside world sees it. This server listens on loopback only, so every
    // caller reaches it from this machine's loopback address.
    route("GET", "/api/v1/service/vpn/ip/") { _ ->
        ok(mapOf("ip" to URI(baseUrl).host))
    }
}
