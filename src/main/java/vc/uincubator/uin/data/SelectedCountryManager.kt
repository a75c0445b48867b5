/*
 * Keeps one process-wide selected country in two places: a StateFlow that observers collect, and
 * four preference strings that survive restarts. The first getInstance call builds the instance,
 * and its init step reads the saved fields back into the flow. setSelectedCountry and
 * updateSelectedCountry set the flow first and then persist the country, while
 * clearSelectedCountry empties both places.
 */
package vc.uincubator.uin.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import vc.uincubator.uin.data.model.Country

/**
 * Global manager for user's selected country.
 * A single shared instance holds the country selection for the app.
 */
class SelectedCountryManager private constructor(context: Context) {
    
    companion object {
        private const val KEY_COUNTRY_NAME = "country_name"
        private const val KEY_COUNTRY_REGION = "country_region"
        private const val KEY_COUNTRY_FLAG = "country_flag"
        private const val KEY_COUNTRY_STATUS = "country_status"
        
        @Volatile
        private var INSTANCE: SelectedCountryManager? = null
        
        /**
         * The volatile read skips the lock once the instance exists, and the second null check
         * inside synchronized stops two threads that both saw null from building two instances;
         * applicationContext keeps the singleton from holding an activity.
         */
        fun getInstance(context: Context): SelectedCountryManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SelectedCountryManager(context.applicationContext).also { 
                    INSTANCE = it 
                }
            }
        }
    }
    
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "selected_country",
        Context.MODE_PRIVATE
    )
    
    private val _selectedCountry = MutableStateFlow<Country?>(null)
    val selectedCountry: StateFlow<Country?> = _selectedCountry.asStateFlow()
    
    init {
        // Load saved country on initialization
        loadSelectedCountry()
    }
    
    /**
     * The region key decides whether a country counts as saved: a missing name or flag becomes
     * empty text, and a missing status stays null.
     */
    private fun loadSelectedCountry() {
        val regionCode = prefs.getString(KEY_COUNTRY_REGION, null)
        if (regionCode != null) {
            val country = Country(
                countryName = prefs.getString(KEY_COUNTRY_NAME, null) ?: "",
                region = regionCode,
                flag = prefs.getString(KEY_COUNTRY_FLAG, null) ?: "",
                status = prefs.getString(KEY_COUNTRY_STATUS, null)
            )
            Log.d("SelectedCountryManager", "Loaded country from prefs: ${country.countryName}, Region: ${country.region}, Status: ${country.status}")
            _selectedCountry.value = country
        } else {
            Log.d("SelectedCountryManager", "No saved country found")
            _selectedCountry.value = null
        }
    }
    
    fun setSelectedCountry(country: Country) {
        Log.d("SelectedCountryManager", "Setting country: ${country.countryName}, Region: ${country.region}, Status: ${country.status}")
        _selectedCountry.value = country
        saveSelectedCountry(country)
        Log.d("SelectedCountryManager", "Country set and saved")
    }
    
    private fun saveSelectedCountry(country: Country) {
        prefs.edit().apply {
            putString(KEY_COUNTRY_NAME, country.countryName)
            putString(KEY_COUNTRY_REGION, country.region)
            putString(KEY_COUNTRY_FLAG, country.flag)
            putString(KEY_COUNTRY_STATUS, country.status)
            apply()
        }
    }
    
    /**
     * Reads the stored region instead of the flow; because apply() updates the in-memory
     * preferences at once, this matches the flow right after any setter.
     */
    fun getSelectedRegion(): String? {
        return prefs.getString(KEY_COUNTRY_REGION, null)
    }
    
    /**
     * clear() removes every key in the selected_country file, not only the four country keys.
     */
    fun clearSelectedCountry() {
        _selectedCountry.value = null
        prefs.edit().clear().apply()
    }
    
    /**
     * Refreshes the data of the currently selected country and persists it.
     */
    fun updateSelectedCountry(country: Country) {
        // Only update if it's the same region (to avoid replacing with different country)
        if (_selectedCountry.value?.region == country.region) {
            // Example: with DE selected, an update for FR is dropped and DE stays; with nothing
            // selected, no update with a non-null region is saved.
            Log.d("SelectedCountryManager", "Updating country data: ${country.countryName}, Region: ${country.region}")
            _selectedCountry.value = country
            saveSelectedCountry(country)
        }
    }
}
