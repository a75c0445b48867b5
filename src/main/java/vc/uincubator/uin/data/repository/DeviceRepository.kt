/*
 * Calls three device endpoints under one base URL. Each call runs a blocking OkHttp request on
 * Dispatchers.IO and sends the user id and auth token as the X-User-Id and X-Auth-Token headers. A
 * 2xx reply is parsed with Gson into the caller's model. Any other status goes to errorResult,
 * which turns the body into a failed Result, and any thrown exception (network or parsing) is
 * logged and returned as a failure. The only state kept between calls is the shared Gson and
 * OkHttpClient, so the methods have no required order.
 */
package vc.uincubator.uin.data.repository

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import vc.uincubator.uin.data.model.DeviceBindRequest
import vc.uincubator.uin.data.model.DeviceBindResponse
import vc.uincubator.uin.data.model.DeviceStatusResponse
import vc.uincubator.uin.utils.DeviceUtils
import vc.uincubator.uin.utils.HostSettings

/**
 * Device status, binding and unbinding for the signed-in user (Devices and Settings screens).
 * Every call returns a Result and never throws.
 */
class DeviceRepository {

    private val gson = Gson()
    /**
     * One client is built per repository instance. Its 30-second limits apply separately to
     * connecting, reading and writing.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val TAG = "DeviceRepository"
        // HostSettings.url is evaluated once, when the class is first initialized, and every
        // endpoint is appended to that value.
        private val BASE_URL = HostSettings.url("https://api.example/api/v1/service/vpn/device")
        // Each endpoint starts and ends with a slash and is joined directly after BASE_URL, giving
        // for example BASE_URL + "/status/".
        private const val STATUS_ENDPOINT = "/status/"
        private const val BIND_ENDPOINT = "/bind/"
        private const val UNBIND_ENDPOINT = "/unbind/"
    }

    /**
     * Device count, limit, next rebind time and the bound devices of the user.
     */
    suspend fun getDeviceStatus(
        userId: String,
        authToken: String
    ): Result<DeviceStatusResponse> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL$STATUS_ENDPOINT")
                .get()
                .addHeader("X-User-Id", userId)
                .addHeader("X-Auth-Token", authToken)
                .build()

            // execute blocks the calling thread, which is why the whole method runs inside
            // withContext(Dispatchers.IO).
            val response = okHttpClient.newCall(request).execute()

            if (response.isSuccessful) {
                // A response body can be read only once. It is read either here or in errorResult,
                // never on both paths.
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    android.util.Log.d(TAG, "Device status response: $responseBody")
                    // A body that is not valid JSON for DeviceStatusResponse throws inside
                    // fromJson and ends up in the catch below as a failure.
                    Result.success(gson.fromJson(responseBody, DeviceStatusResponse::class.java))
                } else {
                    Result.failure(Exception("Empty response body"))
                }
            } else {
                // A non-2xx status such as 401 or 500 becomes a failure whose message errorResult
                // takes from the response body.
                errorResult(response, "Failed to get device status")
            }
        } catch (e: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Error getting device status", e)
            Result.failure(e)
        }
    }

    /**
     * Binds the device to the user, sending the device fingerprint with its id and name. A reply
     * with success false is a failure carrying the server's message.
     */
    suspend fun bindDevice(
        userId: String,
        deviceId: String,
        deviceName: String,
        authToken: String
    ): Result<DeviceBindResponse> = withContext(Dispatchers.IO) {
        try {
            // The fingerprint is computed by DeviceUtils on every call; only the id and the name
            // come from the caller.
            val json = gson.toJson(
                DeviceBindRequest(
                    deviceFingerprint = DeviceUtils.getDeviceFingerprint(),
                    deviceId = deviceId,
                    deviceName = deviceName
                )
            )

            val request = Request.Builder()
                .url("$BASE_URL$BIND_ENDPOINT")
                .post(json.toRequestBody("application/json".toMediaType()))
                .addHeader("X-User-Id", userId)
                .addHeader("X-Auth-Token", authToken)
                .build()

            android.util.Log.d(TAG, "Binding device: $deviceId")

            val response = okHttpClient.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    android.util.Log.d(TAG, "Bind response: $responseBody")
                    val bindResponse = gson.fromJson(responseBody, DeviceBindResponse::class.java)
                    // A 2xx status is not enough on its own: the body's success flag decides. A
                    // 200 reply with success false still fails, with the server's message as the
                    // exception text.
                    if (bindResponse.success) {
                        Result.success(bindResponse)
                    } else {
                        Result.failure(Exception(bindResponse.message))
                    }
                } else {
                    Result.failure(Exception("Empty response body"))
                }
            } else {
                errorResult(response, "Failed to bind device")
            }
        } catch (e: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Error binding device", e)
            Result.failure(e)
        }
    }

    /**
     * Removes a bound device of the user by its id.
     */
    suspend fun unbindDevice(
        userId: String,
        deviceId: String,
        authToken: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The body is the one-key JSON object {"deviceId": "<id>"}, built from a map rather
            // than a model class.
            val json = gson.toJson(mapOf("deviceId" to deviceId))

            val request = Request.Builder()
                .url("$BASE_URL$UNBIND_ENDPOINT")
                .post(json.toRequestBody("application/json".toMediaType()))
                .addHeader("X-User-Id", userId)
                .addHeader("X-Auth-Token", authToken)
                .build()

            android.util.Log.d(TAG, "Unbinding device: $deviceId")

            val response = okHttpClient.newCall(request).execute()

            // The unbind reply body is never read; any 2xx status counts as success.
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                errorResult(response, "Failed to unbind device")
            }
        } catch (e: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Error unbinding device", e)
            Result.failure(e)
        }
    }

    /**
     * The error text is the "message" of a JSON error body, else "HTTP <code>: <body>".
     */
    private fun <T> errorResult(response: Response, what: String): Result<T> {
        // A missing body becomes the text Unknown error. That text is not a JSON object, so it
        // falls through to the "HTTP <code>: Unknown error" message.
        val errorBody = response.body?.string() ?: "Unknown error"
        io.sentry.android.core.SentryLogcatAdapter.e(TAG, "$what: ${response.code} - $errorBody")

        // Пытаемся распарсить ошибку как Map
        val errorMap = try {
            // fromJson returns null for an empty body and throws for text or a JSON array. Both
            // cases end in the HTTP fallback below.
            gson.fromJson(errorBody, Map::class.java)
        } catch (e: Exception) {
            null
        }

        return errorMap?.let {
            io.sentry.android.core.SentryLogcatAdapter.e(TAG, "API Error: ${it["errorCode"]} - ${it["message"]}")
            // For example, the body {"message":"Limit reached"} gives Exception("Limit reached").
            // An object without a message key yields the text "null", because toString on a null
            // value returns that string.
            Result.failure(Exception(it["message"].toString()))
        } ?: Result.failure(Exception("HTTP ${response.code}: $errorBody"))
    }
}
