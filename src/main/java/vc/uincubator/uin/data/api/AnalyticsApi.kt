package vc.uincubator.uin.data.api

import android.content.Context
import com.google.gson.Gson
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import vc.uincubator.uin.utils.DeviceInfoProvider
import vc.uincubator.uin.utils.HostSettings

/**
 * API client for the UIN Analytics service.
 * Handles tracking events like app installation.
 */
class AnalyticsApi(
    private val context: Context,
) {
    companion object {
        private const val TAG = "AnalyticsApi"
        private val BASE_URL = HostSettings.url("https://api.example/api/v1/service/analytics/analytic")
        private const val TRACK_ENDPOINT = "/track/"
    }

    private val gson = Gson()
    private val deviceInfoProvider = DeviceInfoProvider(context)
    /**
     * Connect, read and write each time out after 30 seconds, and a timeout ends in the catch
     * below.
     */
    private val okHttpClient =
        OkHttpClient
            .Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

    /**
     * Tracks an analytics event.
     *
     * @param event The type of event (e.g., "UIN_APP_INSTALLED")
     * @param data Additional data to include with the event
     * @param userId Optional user ID for authentication
     * @param authToken Optional auth token for authentication
     * @return Result containing success response or error
     */
    suspend fun trackEvent(
        event: String,
        data: Map<String, Any> = emptyMap(),
        userId: String?,
        authToken: String?,
    ): Result<TrackEventResponse> =
        withContext(Dispatchers.IO) {
            // Network, serialization and HTTP errors all end as Result.failure. Only thrown
            // exceptions are logged to Sentry, not non-2xx responses.
            try {
                val deviceInfo = deviceInfoProvider.getDeviceInfo()
                // With map plus, a key present in both maps takes its value from data, replacing
                // the device info value.
                val eventData = deviceInfo + data

                val requestBody =
                    TrackEventRequest(
                        event = event,
                        data = eventData,
                    )
                val jsonBody = gson.toJson(requestBody)

                val requestBuilder =
                    Request
                        .Builder()
                        .url("$BASE_URL$TRACK_ENDPOINT")
                        .post(jsonBody.toRequestBody("application/json".toMediaType()))
                        .addHeader("Content-Type", "application/json")

                // Each auth header is added only when its value is non-null; otherwise it is left
                // out entirely.
                if (userId != null) {
                    requestBuilder.addHeader("X-User-Id", userId)
                }

                if (authToken != null) {
                    requestBuilder.addHeader("X-Auth-Token", authToken)
                }

                val request = requestBuilder.build()
                // execute() blocks the calling thread, which is why this body runs on
                // Dispatchers.IO.
                val response = okHttpClient.newCall(request).execute()

                // Any 2xx status counts as success. The body is read but not parsed, so both
                // branches return the same response.
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    if (responseBody != null) {
                        Result.success(TrackEventResponse(true, "Event tracked successfully"))
                    } else {
                        Result.success(TrackEventResponse(true, "Event tracked successfully"))
                    }
                } else {
                    val errorBody = response.body?.string() ?: "Unknown error"
                    val error =
                        try {
                            // Gson returns null for an empty body and throws for a non-object
                            // body. Either way, as for an object without "message", the raw text
                            // is reported with the HTTP status code.
                            gson.fromJson(errorBody, Map::class.java)
                        } catch (_: Exception) {
                            null
                        }
                    if (error?.get("message") != null) {
                        Result.failure(Exception(error["message"].toString()))
                    } else {
                        Result.failure(Exception("HTTP ${response.code}: $errorBody"))
                    }
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Error tracking event", e)
                Result.failure(e)
            }
        }

    /**
     * Tracks app installation event.
     *
     * @param userId Optional user ID for authentication
     * @param authToken Optional auth token for authentication
     * @return Result containing success response or error
     */
    suspend fun trackAppInstalled(
        userId: String?,
        authToken: String?,
    ): Result<TrackEventResponse> = trackEvent("UIN_APP_INSTALLED", emptyMap(), userId, authToken)
}
