package vc.uincubator.uin.data.api

import com.google.gson.annotations.SerializedName

/**
 * Ответ трекинга
 */
data class TrackEventResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("message")
    val message: String?
)
