// Stand-in for the backend's device endpoints: status, bind (up to the limit), unbind (part of the API server stand-in).
package stubs.api

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

private const val DEVICE_BASE = "/api/v1/service/vpn/device"

// A full account can rebind once its oldest device has been bound this long.
private val REBIND_INTERVAL_MS = TimeUnit.DAYS.toMillis(30)

private fun iso(millis: Long): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC))

/**
 * Device status, bind and unbind of the token's user. Bound devices live in state.devices[userId]
 * (the connect endpoint accepts only a bound device id); at most state.maxDevices per user.
 */
fun ApiServer.installDevices() {
    route("GET", "$DEVICE_BASE/status/") { call ->
        val userId = call.userId ?: return@route error(401, "Authentication required")
        val devices = state.devices[userId].orEmpty().toList()
        val session = state.sessions[userId]
        val canAddDevice = devices.size < state.maxDevices
        ok(
            mapOf(
                "deviceCount" to devices.size,
                "maxDevices" to state.maxDevices,
                "canAddDevice" to canAddDevice,
                "canRebindAt" to if (canAddDevice) null else iso(devices.minOf { it.boundAt } + REBIND_INTERVAL_MS),
                "devices" to devices.map { d ->
                    mapOf(
                        "deviceId" to d.deviceId,
                        "deviceName" to d.deviceName,
                        "deviceFingerprint" to d.fingerprint,
                        "boundAt" to iso(d.boundAt),
                        "active" to true,
                        // The device was last seen when its running VPN session started.
                        "lastSeenAt" to session?.takeIf { it.deviceId == d.deviceId }?.let { iso(it.startedAt) },
                    )
                },
            )
        )
    }

    route("POST", "$DEVICE_BASE/bind/") { call ->
        val userId = call.userId ?: return@route error(401, "Authentication required")
        val body = call.json()
        val deviceId = (body["deviceId"] as? String)?.takeIf { it.isNotBlank() }
            ?: return@route error(400, "deviceId is required")
        val devices = state.devices.getOrPut(userId) { mutableListOf() }
        synchronized(devices) {
            if (devices.any { it.deviceId == deviceId }) return@route error(409, "Device already bound")
            if (devices.size >= state.maxDevices) {
                return@route error(403, "Device limit reached (${devices.size}/${state.maxDevices})")
            }
            val device = BoundDevice(
                deviceId = deviceId,
                deviceName = body["deviceName"] as? String ?: "",
                fingerprint = body["deviceFingerprint"] as? String ?: "",
                boundAt = System.currentTimeMillis(),
            )
            devices += device
            ok(
                mapOf(
                    "success" to true,
                    "message" to "Device bound",
                    "device" to mapOf(
                        "deviceId" to device.deviceId,
                        "deviceName" to device.deviceName,
                        "deviceFingerprint" to device.fingerprint,
                        "boundAt" to iso(device.boundAt),
                    ),
                )
            )
        }
    }

    route("POST", "$DEVICE_BASE/unbind/") { call ->
        val userId = call.userId ?: return@route error(401, "Authentication required")
        val deviceId = call.json()["deviceId"] as? String
        val devices = state.devices[userId]
        val removed = devices != null && synchronized(devices) { devices.removeAll { it.deviceId == deviceId } }
        if (!removed) return@route error(404, "Device not found")
        ok(mapOf("success" to true, "message" to "Device removed"))
    }
}
