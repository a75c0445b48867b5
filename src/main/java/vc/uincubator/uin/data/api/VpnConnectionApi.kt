/*
 * Wraps four JSON calls to a VPN connection service: connect to a node in a region, disconnect,
 * send a heartbeat, and list countries. Each public method is a suspend function that switches to
 * Dispatchers.IO, builds an OkHttp request from BASE_URL plus an endpoint, sends it synchronously
 * with the shared client and decodes the reply with the shared Gson. Every outcome, including
 * thrown exceptions, is returned as a Result instead of being propagated. Each request carries the
 * caller's X-User-Id and X-Auth-Token headers, and connect, disconnect and countries also send
 * X-Lang. No state is kept between calls apart from the client and the parser.
 */
package vc.uincubator.uin.data.api

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import vc.uincubator.uin.data.model.Country
import vc.uincubator.uin.utils.HostSettings

/**
 * API для управления VPN подключением к нодам
 */
class VpnConnectionApi {

    /**
     * One Gson instance serves every method, both to encode request maps and to decode response
     * bodies.
     */
    private val gson = Gson()
    /**
     * One client is shared by all calls, so its connection pool and its 30-second connect, read
     * and write limits apply to each request. A timeout is thrown as an exception, which each
     * method's outer catch turns into a failure.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val TAG = "VpnConnectionApi"
        // Each endpoint constant starts and ends with a slash and is appended directly. For
        // example, connect posts to BASE_URL followed by "/connect/". The base string goes through
        // HostSettings.url first, and whatever that returns is used as the prefix.
        private val BASE_URL = HostSettings.url("https://api.example/api/v1/service/vpn/connection")
        private const val CONNECT_ENDPOINT = "/connect/"
        private const val DISCONNECT_ENDPOINT = "/disconnect/"
        private const val HEARTBEAT_ENDPOINT = "/heartbeat/"
        private const val COUNTRIES_ENDPOINT = "/countries/"
    }

    /**
     * Подключение к ноде в указанном регионе
     *
     * @param region - Код региона
     * @param userId - ID пользователя
     * @param authToken - X-Auth-Token для авторизации
     * @param deviceId - Уникальный идентификатор устройства
     * @param deviceFingerprint - Fingerprint устройства
     * @param language - Язык, передаётся в заголовке X-Lang
     * @return AssignNodeResponse с информацией о назначенной ноде
     */
    suspend fun assignNode(
        region: String,
        userId: String,
        authToken: String,
        deviceId: String,
        deviceFingerprint: String,
        language: String
    ): Result<AssignNodeResponse> = withContext(Dispatchers.IO) {
        // Building the request, the network call and the JSON parsing all happen inside this try.
        // Any exception therefore ends as Result.failure and does not escape the coroutine.
        try {
            // Gson turns this map into one flat JSON object with the keys region,
            // deviceFingerprint and deviceId.
            val requestBody = mapOf(
                "region" to region,
                "deviceFingerprint" to deviceFingerprint,
                "deviceId" to deviceId,
                
            )

            val json = gson.toJson(requestBody)
            android.util.Log.v("langgg",language)

            val request = Request.Builder()
                .url("$BASE_URL$CONNECT_ENDPOINT")
                .post(json.toRequestBody("application/json".toMediaType()))
                .addHeader("X-User-Id", userId)
                .addHeader("X-Auth-Token", authToken)
                .addHeader("X-Lang", language)
                .addHeader("Content-Type", "application/json")
                .build()

            android.util.Log.d(TAG, "Connecting node for region: $region")

            // execute() blocks the current thread until the response arrives. This works only
            // because withContext(Dispatchers.IO) has already moved the work off the caller's
            // dispatcher.
            val response = okHttpClient.newCall(request).execute()

            // isSuccessful is true for status codes 200 to 299. Any other code takes the error
            // branch below.
            if (response.isSuccessful) {
                android.util.Log.d(TAG, "Node connection successful")
                // string() reads the whole body and can be called only once per response, so each
                // branch reads it exactly once.
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    android.util.Log.d(TAG, "Connect node response: $responseBody")
                    // A body that is not valid JSON for AssignNodeResponse makes Gson throw, and
                    // the outer catch returns that exception as the failure.
                    val assignResponse = gson.fromJson(responseBody, AssignNodeResponse::class.java)
                    Result.success(assignResponse)
                } else {
                    Result.failure(Exception("Empty response body"))
                }
            } else {
                // The "Unknown error" text is used only when the response has no body at all.
                val errorBody = response.body?.string() ?: "Unknown error"
                io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Failed to connect node: ${response.code} - $errorBody")

                // Пытаемся распарсить ошибку как Map
                val errorMap = try {
                    // Gson parses any JSON object into a Map, with numbers as Double. Plain text,
                    // such as the "Unknown error" fallback, or a non-object body throws, and that
                    // yields null here.
                    gson.fromJson(errorBody, Map::class.java)
                } catch (e: Exception) {
                    null
                }

                // Example: the body {"errorCode":"E1","message":"Busy"} gives a failure whose
                // message is "Busy". If the object has no "message" key, the lookup is null and
                // toString() gives the text "null". An empty body string makes Gson return null,
                // and a body of plain text makes it throw. Both of those fall through to the
                // fallback, so a 502 whose body is "Bad gateway" gives "HTTP 502: Bad gateway".
                errorMap?.let {
                    io.sentry.android.core.SentryLogcatAdapter.e(TAG, "API Error: ${it["errorCode"]} - ${it["message"]}")
                    Result.failure(Exception(it["message"].toString()))
                } ?: Result.failure(Exception("HTTP ${response.code}: $errorBody"))
            }
        } catch (e: Exception) {
            // This catch handles network errors, timeouts and JSON parse errors from the success
            // path.
            io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Error connecting node", e)
            Result.failure(e)
        }
    }

    /**
     * Отключение от текущей ноды
     *
     * @param region - Код региона
     * @param userId - ID пользователя
     * @param authToken - X-Auth-Token для авторизации
     * @param deviceId - Уникальный идентификатор устройства
     * @param deviceFingerprint - Fingerprint устройства
     * @param language - Язык, передаётся в заголовке X-Lang
     * @return DisconnectResponse
     */
    suspend fun disconnect(
        region: String,
        userId: String,
        authToken: String,
        deviceId: String,
        deviceFingerprint: String,
        language: String
    ): Result<DisconnectResponse> = withContext(Dispatchers.IO) {
        // Works like assignNode with the same three body keys and the same error mapping. It
        // differs only in the endpoint and the response type, and it sets no explicit Content-Type
        // header. The media type given to toRequestBody supplies that header.
        try {
            val requestBody = mapOf(
                "region" to region,
                "deviceFingerprint" to deviceFingerprint,
                "deviceId" to deviceId
            )

            val json = gson.toJson(requestBody)
            android.util.Log.v("langgg",language)

            val request = Request.Builder()
                .url("$BASE_URL$DISCONNECT_ENDPOINT")
                .post(json.toRequestBody("application/json".toMediaType()))
                .addHeader("X-User-Id", userId)
                .addHeader("X-Auth-Token", authToken)
                .addHeader("X-Lang", language)
                .build()

            android.util.Log.d(TAG, "Disconnecting VPN")

            val response = okHttpClient.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    android.util.Log.d(TAG, "Disconnect response: $responseBody")
                    // A body that does not parse as DisconnectResponse throws, and the outer catch
                    // returns it as a failure.
                    val disconnectResponse = gson.fromJson(responseBody, DisconnectResponse::class.java)
                    Result.success(disconnectResponse)
                } else {
                    Result.failure(Exception("Empty response body"))
                }
            } else {
                val errorBody = response.body?.string() ?: "Unknown error"
                io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Failed to connect node: ${response.code} - $errorBody")

                // Пытаемся распарсить ошибку как Map
                val errorMap = try {
                    gson.fromJson(errorBody, Map::class.java)
                } catch (e: Exception) {
                    null
                }

                // Maps the error the same way as assignNode. A JSON "message" becomes the failure
                // text; otherwise the failure reads "HTTP code: body".
                errorMap?.let {
                    io.sentry.android.core.SentryLogcatAdapter.e(TAG, "API Error: ${it["errorCode"]} - ${it["message"]}")
                    Result.failure(Exception(it["message"].toString()))
                } ?: Result.failure(Exception("HTTP ${response.code}: $errorBody"))
            }
        } catch (e: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Error disconnecting", e)
            Result.failure(e)
        }
    }

    /**
     * Heartbeat - периодическая отправка состояния подключения
     *
     * @param userId - ID пользователя
     * @param authToken - X-Auth-Token для авторизации
     * @param deviceId - Уникальный идентификатор устройства
     * @param deviceFingerprint - Fingerprint устройства
     * @param nodeId - (опционально) Идентификатор текущей ноды
     * @return HeartbeatResponse
     */
    suspend fun heartbeat(
        userId: String,
        authToken: String,
        deviceId: String,
        deviceFingerprint: String,
        nodeId: String? = null
    ): Result<HeartbeatResponse> = withContext(Dispatchers.IO) {
        // Unlike the other calls, this one sends no X-Lang header and logs problems as warnings,
        // not errors. It also never tries to read the error body as a JSON map.
        try {
            // The map is mutable so that nodeId can be added afterwards. When nodeId is null the
            // key is left out of the JSON entirely, so the body then has only two keys.
            val requestBody = mutableMapOf<String, String>(
                "deviceFingerprint" to deviceFingerprint,
                "deviceId" to deviceId
            )

            // nodeId опциональный
            nodeId?.let {
                requestBody["nodeId"] = it
            }

            val json = gson.toJson(requestBody)

            val request = Request.Builder()
                .url("$BASE_URL$HEARTBEAT_ENDPOINT")
                .post(json.toRequestBody("application/json".toMediaType()))
                .addHeader("X-User-Id", userId)
                .addHeader("X-Auth-Token", authToken)
                .build()

            // The call blocks on the IO dispatcher like the others.
            val response = okHttpClient.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    // A malformed heartbeat body throws here and becomes a failure through the
                    // outer catch.
                    val heartbeatResponse = gson.fromJson(responseBody, HeartbeatResponse::class.java)
                    Result.success(heartbeatResponse)
                } else {
                    Result.failure(Exception("Empty response body"))
                }
            } else {
                val errorBody = response.body?.string() ?: "Unknown error"
                io.sentry.android.core.SentryLogcatAdapter.w(TAG, "Heartbeat failed: ${response.code} - $errorBody")
                // Every non-2xx status ends here. For example, a 401 whose body is "expired" gives
                // the failure "HTTP 401: expired".
                Result.failure(Exception("HTTP ${response.code}: $errorBody"))
            }
        } catch (e: Exception) {
            // Exceptions are logged at warning level, so a missed heartbeat is recorded less
            // severely than a failed connect.
            io.sentry.android.core.SentryLogcatAdapter.w(TAG, "Error sending heartbeat", e)
            Result.failure(e)
        }
    }

    /**
     * Получение списка доступных стран (серверов)
     *
     * @param userId - ID пользователя
     * @param authToken - X-Auth-Token для авторизации
     * @param language - Язык, передаётся в заголовке X-Lang
     * @return Список стран доступных для подключения
     */
    suspend fun getCountries(
        userId: String,
        authToken: String,
        language: String
    ): Result<List<Country>> = withContext(Dispatchers.IO) {
        // This is a GET with no body, so the user, token and language travel only in the headers.
        try {
            val request = Request.Builder()
                .url("$BASE_URL$COUNTRIES_ENDPOINT")
                .get()
                .addHeader("X-User-Id", userId)
                .addHeader("X-Auth-Token", authToken)
                .addHeader("X-Lang", language)
                .build()

            android.util.Log.d(TAG, "Fetching countries list")

            val response = okHttpClient.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    android.util.Log.d(TAG, "Countries response: $responseBody")
                    // The body must be a top-level JSON array. "[]" gives a successful empty list,
                    // while a JSON object throws and becomes a failure. An empty body string makes
                    // fromJson return null, and the toList call then throws, which the outer catch
                    // also turns into a failure.
                    val countries = gson.fromJson(responseBody, Array<Country>::class.java).toList()
                    Result.success(countries)
                } else {
                    Result.failure(Exception("Empty response body"))
                }
            } else {
                val errorBody = response.body?.string() ?: "Unknown error"
                io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Failed to connect node: ${response.code} - $errorBody")

                // Пытаемся распарсить ошибку как Map
                val errorMap = try {
                    gson.fromJson(errorBody, Map::class.java)
                } catch (e: Exception) {
                    null
                }

                // Uses the same error mapping as assignNode: a JSON "message" field if one is
                // present, otherwise "HTTP code: body".
                errorMap?.let {
                    io.sentry.android.core.SentryLogcatAdapter.e(TAG, "API Error: ${it["errorCode"]} - ${it["message"]}")
                    Result.failure(Exception(it["message"].toString()))
                } ?: Result.failure(Exception("HTTP ${response.code}: $errorBody"))
            }
        } catch (e: Exception) {
            // Any exception from the request or from parsing the list is returned as the failure
            // here.
            io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Error fetching countries", e)
            Result.failure(e)
        }
    }
}
