/*
 * Fetches the device's public IP with OkHttp on the IO dispatcher and parses the JSON body's ip
 * field with Gson. An HTTP error status, a missing body or any exception is logged and gives null
 * instead of throwing.
 */
package vc.uincubator.uin.vpn

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import vc.uincubator.uin.utils.HostSettings

/**
 * Looks up the IP address the outside world sees for this device (through the VPN while it runs).
 */
object IpChecker {
    private const val TAG = "IpChecker"
    /**
     * HostSettings.url rewrites this host at each request when the uin.host system property is
     * set.
     */
    private const val IP_CHECK_URL = "https://api.example/api/v1/service/vpn/ip/"

    private val gson = Gson()
    /**
     * One client is shared by all lookups; connect and read each time out after 10 seconds, and a
     * timeout lands in the catch below.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * ip stays null when the JSON has no ip field, so a non-null IpInfo can still hold a null ip.
     */
    data class IpInfo(
        @SerializedName("ip") val ip: String?,
    )

    /**
     * Returns null when the lookup fails.
     */
    suspend fun getCurrentIp(): IpInfo? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(HostSettings.url(IP_CHECK_URL)).get().build()
            // execute blocks, which is why the call runs inside withContext(Dispatchers.IO); use
            // closes the response on every path.
            okHttpClient.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (response.isSuccessful && body != null) {
                    // Malformed JSON throws here and is caught below, giving null.
                    gson.fromJson(body, IpInfo::class.java)
                } else {
                    // Reached on a non-2xx status or a missing body; only the status code is
                    // logged.
                    android.util.Log.w(TAG, "IP check failed: ${response.code}")
                    null
                }
            }
        } catch (e: Exception) {
            // Covers network failures, timeouts and parse errors alike.
            android.util.Log.w(TAG, "IP check failed", e)
            null
        }
    }
}
