package vc.uincubator.uin.data.model

import com.google.gson.annotations.SerializedName

/**
 * Модель страны из API
 */
data class Country(
    @SerializedName("countryName")
    val countryName: String,

    @SerializedName("region")
    val region: String,

    @SerializedName("flag")
    val flag: String,

    @SerializedName("status")
    val status: String? = null
)
