package vc.uincubator.uin.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * TokenManager handles auth token storage using Android EncryptedSharedPreferences.
 * Tokens are stored with AES-256 encryption using a master key from the Android Keystore.
 */
class TokenManager(context: Context) {

    companion object {
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_TIMESTAMP = "token_timestamp"

        private const val TAG = "TokenManager"
    }

    /**
     * The master key lives in the Android Keystore. SIV encrypts key names the same way every
     * time, so lookups by name still work. GCM encrypts the values.
     */
    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            "auth_prefs_enc",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Save auth token securely
     */
    fun saveToken(token: String, userId: String? = null) {
        // Token value intentionally not logged
        Log.d(TAG, "Saving token")
        prefs.edit().apply {
            putString(KEY_AUTH_TOKEN, token)
            // A null userId keeps any user id stored earlier rather than removing it.
            userId?.let { putString(KEY_USER_ID, it) }
            // The timestamp is refreshed on every save, so getTokenAge() measures from the latest
            // save.
            putLong(KEY_TIMESTAMP, System.currentTimeMillis())
            apply()
        }
    }
    
    /**
     * Get stored auth token
     */
    fun getToken(): String? {
        return prefs.getString(KEY_AUTH_TOKEN, null)
    }
    
    /**
     * Get stored user ID
     */
    fun getUserId(): String? {
        return prefs.getString(KEY_USER_ID, null)
    }
    
    /**
     * Check if a non-empty token is stored
     */
    fun hasValidToken(): Boolean {
        val token = getToken()
        // An empty stored string counts as no token.
        return !token.isNullOrEmpty()
    }
    
    /**
     * Clear all authentication data
     */
    fun clearToken() {
        Log.d(TAG, "Clearing token")
        // Only these three keys are removed, so anything else in this file stays.
        prefs.edit().apply {
            remove(KEY_AUTH_TOKEN)
            remove(KEY_USER_ID)
            remove(KEY_TIMESTAMP)
            apply()
        }
    }
    
    /**
     * Get token age in milliseconds, or -1 if no timestamp is stored
     */
    fun getTokenAge(): Long {
        val timestamp = prefs.getLong(KEY_TIMESTAMP, 0)
        // A missing timestamp and a stored 0 both give -1. If the clock moves back, the age can be
        // negative without being -1.
        return if (timestamp > 0) {
            System.currentTimeMillis() - timestamp
        } else {
            -1L
        }
    }
}
