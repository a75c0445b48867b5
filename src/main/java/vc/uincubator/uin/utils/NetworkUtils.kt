package vc.uincubator.uin.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.IOException

object NetworkUtils {

    /**
     * True when there is an active network over Wi-Fi, cellular or Ethernet.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * True for failures of the connection itself (unknown host, refused, timeout, reset...), which
     * OkHttp reports as IOException.
     */
    fun isNetworkError(e: Throwable): Boolean = e is IOException
}
