package vc.uincubator.uin.data.api

import com.google.gson.annotations.SerializedName

/**
 * Analytics event sent to the track endpoint: its name and its data (device info plus the event's
 * own fields)
 */
data class TrackEventRequest(
    @SerializedName("event")
    val event: String,

    @SerializedName("data")
    val data: Map<String, Any>
)
