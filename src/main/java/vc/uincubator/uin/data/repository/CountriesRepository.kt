package vc.uincubator.uin.data.repository

import android.util.Log
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import vc.uincubator.uin.data.api.VpnConnectionApi
import vc.uincubator.uin.data.model.Country

/**
 * Repository for managing VPN countries data
 * Implements caching
 */
class CountriesRepository {

    companion object {
        private const val TAG = "CountriesRepository"
        /**
         * 5 * 60 * 1000 = 300,000 ms.
         */
        private const val CACHE_DURATION_MS = 5 * 60 * 1000L // 5 minutes
    }

    private val vpnConnectionApi = VpnConnectionApi()
    private val mutex = Mutex()

    // Cache for countries list
    private var cachedCountries: List<Country>? = null
    private var lastFetchTime: Long = 0

    /**
     * Get list of available VPN countries
     * Returns cached data if available and not expired, otherwise fetches from API
     *
     * @param userId user ID
     * @param authToken authentication token
     * @param language Language code
     * @param forceRefresh Force fetch from API ignoring cache
     * @return Result with list of countries or error
     */
    suspend fun getCountries(
        userId: String,
        authToken: String,
        language: String,
        forceRefresh: Boolean = false
    ): Result<List<Country>> {
        // Serializes callers, so concurrent calls wait and then hit the fresh cache instead of
        // fetching again.
        return mutex.withLock {
            val currentTime = System.currentTimeMillis()
            // Example: fetched at 1,000,000 ms, still valid up to 1,299,999 ms.
            val cacheValid = cachedCountries != null && currentTime - lastFetchTime < CACHE_DURATION_MS

            // Return cached data if available and not expired
            if (!forceRefresh && cacheValid) {
                Log.d(TAG, "Returning cached countries")
                // withLock is inline, so this returns from getCountries and still releases the
                // mutex.
                return Result.success(cachedCountries!!)
            }

            // Fetch from API
            Log.d(TAG, "Fetching countries from API")
            // Sorted by name here, so a fresh fetch returns the same order as the cache.
            val result = vpnConnectionApi.getCountries(userId, authToken, language).map { countries -> countries.sortedBy { it.countryName.lowercase() } }

            // On failure the previous cache and timestamp stay as they were.
            result.onSuccess { countries ->
                // Cache the results
                cachedCountries = countries
                // Time taken before the API call, so expiry counts from the request start.
                lastFetchTime = currentTime
                Log.d(TAG, "Countries cached successfully: ${countries.size} countries")
            }

            return result
        }
    }

    /**
     * Clear cached countries data
     */
    fun clearCache() {
        cachedCountries = null
        lastFetchTime = 0
    }
}
