// Stand-in for the backend's UIChat sign-in endpoints: payload and token (part of the API server stand-in).
package stubs.api

import java.util.UUID

// UIChat sign-in stand-in: a payload is handed out for the app's secret, and the secret is traded once
// for a token of the user UIChat called the app back with.
fun ApiServer.installLogin() {
    route("POST", "/api/v1/service/auth/uichat/payload/") { call ->
        val secret = call.json()["secret"] as? String
        if (secret.isNullOrBlank()) return@route error(400, "secret is required")
        val payload = UUID.randomUUID().toString().replace("-", "")
        state.secrets[secret] = payload
        ok(mapOf("payload" to payload))
    }

    route("POST", "/api/v1/service/auth/uichat/token/") { call ->
        val secret = call.json()["secret"] as? String
        val userId = call.header("X-User-Id")
        if (secret.isNullOrBlank() || userId.isNullOrBlank()) return@route error(400, "secret and X-User-Id are required")
        if (state.secrets.remove(secret) == null) return@route error(401, "Unknown or used secret")
        ok(mapOf("token" to state.issueToken(userId)))
    }
}
