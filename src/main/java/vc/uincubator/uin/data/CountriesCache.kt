package vc.uincubator.uin.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import vc.uincubator.uin.data.model.Country

/**
 * Persistent cache for countries list using SharedPreferences.
 * Stores countries data with timestamp for cache invalidation.
 */
class CountriesCache(context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "countries_cache",
        Context.MODE_PRIVATE
    )
    private val gson = Gson()
    
    companion object {
        private const val KEY_COUNTRIES = "cached_countries"
        private const val KEY_CACHE_TIME = "cache_time"
        // 24 * 60 * 60 * 1000 = 86,400,000 ms.
        private const val CACHE_VALIDITY_DURATION = 24 * 60 * 60 * 1000L // 24 hours in milliseconds
    }
    
    /**
     * Save countries list to persistent cache.
     */
    fun saveCountries(countries: List<Country>) {
        val json = gson.toJson(countries)
        prefs.edit().apply {
            putString(KEY_COUNTRIES, json)
            // The timestamp is written in the same edit as the list, so the age always belongs to
            // the stored list.
            putLong(KEY_CACHE_TIME, System.currentTimeMillis())
            apply()
        }
    }
    
    /**
     * Load countries list from persistent cache.
     * Returns null if cache is empty or cannot be parsed.
     */
    fun getCachedCountries(): List<Country>? {
        val json = prefs.getString(KEY_COUNTRIES, null) ?: return null
        
        return try {
            val type = object : TypeToken<List<Country>>() {}.type
            gson.fromJson<List<Country>>(json, type)
        } catch (e: Exception) {
            // Unparseable JSON is treated like an empty cache instead of throwing.
            null
        }
    }
    
    /**
     * Check if cached countries are still valid (not expired).
     */
    fun isCacheValid(): Boolean {
        // With no saved timestamp this reads 0, so the difference is the whole epoch time and the
        // cache counts as expired.
        val cacheTime = prefs.getLong(KEY_CACHE_TIME, 0L)
        val currentTime = System.currentTimeMillis()
        return (currentTime - cacheTime) < CACHE_VALIDITY_DURATION
    }
    
    /**
     * Clear cached countries.
     */
    fun clearCache() {
        // This clears every key in this file, both the list and its timestamp.
        prefs.edit().clear().apply()
    }
}
