package vc.uincubator.uin.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vc.uincubator.uin.data.api.AnalyticsApi

/**
 * Utility class to track first app launch after installation.
 * Sends APP_INSTALLED tracking event when it has not been tracked yet.
 *
 * Usage:
 *  if (!appInstallationTracker.hasTrackedInstallation()) {
 *      appInstallationTracker.trackInstallationIfNeeded(userId, token)
 *  }
 */
class AppInstallationTracker(private val context: Context) {
    
    companion object {
        private const val TAG = "AppInstallationTracker"
        private const val KEY_INSTALL_TRACKED = "install_event_tracked"
        // Process-wide, so a tracker made again (activity recreated) sees a request still running.
        private val requestRunning = AtomicBoolean(false)
    }
    
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "app_install_prefs", 
        Context.MODE_PRIVATE
    )
    
    private val analyticsApi = AnalyticsApi(context)
    
    /**
     * Check if installation event has been tracked already.
     */
    fun hasTrackedInstallation(): Boolean {
        return prefs.getBoolean(KEY_INSTALL_TRACKED, false)
    }
    
    /**
     * Mark installation as tracked (internal use).
     */
    private fun markInstallationAsTracked() {
        // apply() writes to disk later, but the in-memory value changes at once, so
        // hasTrackedInstallation() sees true right away.
        prefs.edit().putBoolean(KEY_INSTALL_TRACKED, true).apply()
    }
    
    /**
     * Track APP_INSTALLED event if not tracked yet.
     * 
     * @param userId User identifier
     * @param authToken Auth token
     */
    fun trackInstallationIfNeeded(userId: String, authToken: String) {
        // The flag is set only after a successful response; a call while a request is still
        // running sends nothing, and every call after a failed one sends the event again.
        if (!hasTrackedInstallation() && requestRunning.compareAndSet(false, true)) {
            Log.d(TAG, "First app launch detected, tracking APP_INSTALLED event")
            
            // The request runs in a new IO scope tied to no lifecycle, so this method returns
            // before the result is known.
            CoroutineScope(Dispatchers.IO).launch {
                val result = analyticsApi.trackAppInstalled(userId, authToken)
                
                result.onSuccess { response ->
                    Log.d(TAG, "APP_INSTALLED event tracked successfully")
                    // Only success sets the flag. A failure leaves it false, so the next call
                    // retries.
                    markInstallationAsTracked()
                }.onFailure { error ->
                    Log.e(TAG, "Failed to track APP_INSTALLED event: ${error.message}")
                    // Don't mark as tracked if failed - will retry next time
                }
                requestRunning.set(false)
            }
        } else {
            Log.d(TAG, "Installation already tracked, skipping")
        }
    }
}
