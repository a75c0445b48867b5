/*
 * Builds a flat map of OS, hardware, locale and app-version fields for analytics. Each call reads
 * the values fresh from Build, the default Locale and the package manager.
 */
package vc.uincubator.uin.utils

import android.content.Context
import android.os.Build
import java.util.Locale

/**
 * Describes this device and app build for the analytics events.
 */
class DeviceInfoProvider(private val context: Context) {

    fun getDeviceInfo(): Map<String, Any> {
        // Flag 0 asks for only the basic package info, which is enough for versionName.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // A missing versionName becomes an empty string, so no value in the map is null.
        return mapOf(
            "platform" to "android",
            "osVersion" to Build.VERSION.RELEASE,
            "sdkVersion" to Build.VERSION.SDK_INT,
            "deviceManufacturer" to Build.MANUFACTURER,
            "deviceModel" to Build.MODEL,
            "locale" to Locale.getDefault().toLanguageTag(),
            "appVersion" to (packageInfo.versionName ?: ""),
            "appPackage" to context.packageName
        )
    }
}
