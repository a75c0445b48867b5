/*
 * Sends named analytics events for the signed-in user. Each public method picks an event name and
 * an optional property map, then calls trackEvent. trackEvent reads the stored user id and token
 * and hands everything to AnalyticsApi. If either credential is missing, nothing is sent and
 * callers get a failed Result. Every method suspends, so calls must come from a coroutine.
 */
package vc.uincubator.uin.data.repository

import android.content.Context
import io.sentry.android.core.SentryLogcatAdapter
import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.data.api.AnalyticsApi
import vc.uincubator.uin.data.api.TrackEventResponse

class AnalyticsRepository(
    private val context: Context
) {
    /**
     * Created once per repository from the same context as the token source below.
     */
    private val analyticsApi = AnalyticsApi(context)
    private val tokenManager = TokenManager(context)
    
    /**
     * data defaults to an empty map, so events with no properties pass no extra fields.
     */
    suspend fun trackEvent(
        event: String,
        data: Map<String, Any> = emptyMap()
    ): Result<TrackEventResponse> {
        val userId = tokenManager.getUserId()
        val token = tokenManager.getToken()
        
        // Both credentials are required: a user id without a token, or the reverse, fails the same
        // way. The failure is logged through Sentry's logcat adapter and returned as a Result
        // rather than thrown.
        if (userId == null || token == null) {
            SentryLogcatAdapter.e(TAG, "Cannot track event: missing user credentials")
            return Result.failure(Exception("User not authenticated"))
        }
        
        // The API's Result is returned as is, so its success or failure reaches the caller
        // unchanged.
        return analyticsApi.trackEvent(event, data, userId, token)
    }

    
    companion object {
        private const val TAG = "AnalyticsRepository"
    }

    suspend fun trackVpnConnecting(country: String): Result<TrackEventResponse> =
        trackEvent("UIN_VPN_CONNECTING", mapOf("country" to country))
    
    suspend fun trackVpnConnected(country: String): Result<TrackEventResponse> =
        trackEvent("UIN_VPN_CONNECTED", mapOf("country" to country))
    
    /**
     * trackVpnConnectionFailed("DE", "timeout") sends UIN_VPN_CONNECTION_FAILED with country=DE
     * and error=timeout.
     */
    suspend fun trackVpnConnectionFailed(country: String, error: String): Result<TrackEventResponse> =
        trackEvent("UIN_VPN_CONNECTION_FAILED", mapOf(
            "country" to country,
            "error" to error
        ))
    
    suspend fun trackVpnDisconnected(): Result<TrackEventResponse> = 
        trackEvent("VPN_DISCONNECTED")
    
    suspend fun trackLogin(): Result<TrackEventResponse> =
        trackEvent("UIN_USER_LOGGED_IN")
    
    suspend fun trackAutoMatchSelected(): Result<TrackEventResponse> =
        trackEvent("UIN_AUTO_MATCH_SELECTED")
    
    suspend fun trackCountrySelected(country: String): Result<TrackEventResponse> =
        trackEvent("UIN_COUNTRY_SELECTED", mapOf("country" to country))
    
    suspend fun trackLogoutTapped(): Result<TrackEventResponse> =
        trackEvent("UIN_USER_LOGGED_OUT_TAPPED")
    
    suspend fun trackContactOfficialTapped(): Result<TrackEventResponse> =
        trackEvent("UIN_CONTACT_OFFICIAL_TAPPED")
    
    suspend fun trackContactUINOfficialTapped(): Result<TrackEventResponse> =
        trackEvent("UIN_CONTACT_UIN_OFFICIAL_TAPPED")
    
    suspend fun trackContactEmailTapped(): Result<TrackEventResponse> =
        trackEvent("UIN_CONTACT_EMAIL_TAPPED")
    
    suspend fun trackOfficialWebsiteTapped(): Result<TrackEventResponse> =
        trackEvent("UIN_OFFICIAL_WEBSITE_TAPPED")
    
    suspend fun trackFAQTapped(): Result<TrackEventResponse> =
        trackEvent("UIN_FAQ_TAPPED")
    
    /**
     * The screen name goes under the key "screen", whereas the VPN and country events use
     * "country".
     */
    suspend fun trackScreenView(screenName: String): Result<TrackEventResponse> = 
        trackEvent("SCREEN_VIEW", mapOf("screen" to screenName))
}
