/*
 * Gives identifiers for this device: a random per-installation id stored in private preferences,
 * plus the build fingerprint and a manufacturer-and-model name read from Build.
 */
package vc.uincubator.uin.utils

import android.content.Context
import android.os.Build
import java.util.UUID

object DeviceUtils {
    private const val PREFS_NAME = "device_prefs"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * Stable id of this installation: 32 hex characters, made once and kept in the app's
     * preferences.
     */
    @Synchronized
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Because the method is synchronized, two first calls at once cannot each make and store a
        // different id.
        return prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().replace("-", "").also {
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so the next call reads the same id.
                prefs.edit().putString(KEY_DEVICE_ID, it).apply()
            }
    }

    fun getDeviceFingerprint(): String = Build.FINGERPRINT

    fun getDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
}
