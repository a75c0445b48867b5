// Stand-in for the backend's analytics endpoint (part of the API server stand-in).
package stubs.api

// Analytics track endpoint: records each event of a logged-in user (with its data and device info) and prints it.
fun ApiServer.installAnalytics() {
    route("POST", "/api/v1/service/analytics/analytic/track/") { call ->
        val userId = call.userId
        if (userId == null || userId != call.header("X-User-Id")) return@route error(401, "Invalid X-User-Id or X-Auth-Token")
        val body = call.json()
        val event = body["event"] as? String
        if (event.isNullOrBlank()) return@route error(400, "event is required")
        val record = mapOf("event" to event, "userId" to userId, "data" to body["data"])
        state.events += record
        println("analytics event: $record")
        ok(mapOf("success" to true, "message" to "Event tracked"))
    }
}
