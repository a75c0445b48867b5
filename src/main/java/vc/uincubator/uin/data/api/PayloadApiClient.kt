package vc.uincubator.uin.data.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import vc.uincubator.uin.data.models.PayloadRequest
import vc.uincubator.uin.data.models.TokenRequest
import vc.uincubator.uin.utils.HostSettings

/**
 * Payload handed out for a UIChat login
 */
data class PayloadResponse(
    @SerializedName("payload")
    val payload: String
)

/**
 * Auth token for the user who logged in through UIChat
 */
data class TokenResponse(
    @SerializedName("token")
    val token: String
)

/**
 * API for the UIChat login: a payload for a new secret, and the secret traded for a token
 */
class PayloadApiClient {

    private val gson = Gson()
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val TAG = "PayloadApiClient"
        private val BASE_URL = HostSettings.url("https://api.example/api/v1/service/auth/uichat")
        private const val PAYLOAD_ENDPOINT = "/payload/"
        private const val TOKEN_ENDPOINT = "/token/"
    }

    /**
     * Creates a new secret (a UUID) and fetches the payload for it
     *
     * @return the pair (secret, PayloadResponse)
     */
    suspend fun getPayloadWithUUID(): Result<Pair<String, PayloadResponse>> = withContext(Dispatchers.IO) {
        try {
            val secret = UUID.randomUUID().toString()
            val json = gson.toJson(PayloadRequest(secret))

            val request = Request.Builder()
                .url("$BASE_URL$PAYLOAD_ENDPOINT")
                .post(json.toRequestBody("application/json".toMediaType()))
                .addHeader("Content-Type", "application/json")
                .build()

            val response = okHttpClient.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    Result.success(Pair(secret, gson.fromJson(responseBody, PayloadResponse::class.java)))
                } else {
                    Result.failure(Exception("Empty response body"))
                }
            } else {
                Result.failure(errorOf(response.code, response.body?.string()))
            }
        } catch (e: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Error fetching payload", e)
            Result.failure(e)
        }
    }

    /**
     * Trades the secret for a token for the user UIChat called back with
     *
     * @param secret - the secret from getPayloadWithUUID
     * @param userId - the user id from the UIChat callback
     * @return TokenResponse with the token
     */
    suspend fun getToken(secret: String, userId: String): Result<TokenResponse> = withContext(Dispatchers.IO) {
        try {
            // userId travels only in the X-User-Id header, not in the body.
            val json = gson.toJson(TokenRequest(secret))

            val request = Request.Builder()
                .url("$BASE_URL$TOKEN_ENDPOINT")
                .post(json.toRequestBody("application/json".toMediaType()))
                .addHeader("X-User-Id", userId)
                .addHeader("Content-Type", "application/json")
                .build()

            val response = okHttpClient.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    Result.success(gson.fromJson(responseBody, TokenResponse::class.java))
                } else {
                    Result.failure(Exception("Empty response body"))
                }
            } else {
                Result.failure(errorOf(response.code, response.body?.string()))
            }
        } catch (e: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Error fetching token", e)
            Result.failure(e)
        }
    }

    // The error object's "message" when the body is one, else "HTTP <code>: <body>".
    private fun errorOf(code: Int, body: String?): Exception {
        val errorBody = body ?: "Unknown error"
        io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Request failed: $code - $errorBody")
        val errorMap = try {
            gson.fromJson(errorBody, Map::class.java)
        } catch (e: Exception) {
            null
        }
        return errorMap?.let { Exception(it["message"].toString()) } ?: Exception("HTTP $code: $errorBody")
    }
}
