/*
 * Holds a heartbeat reply parsed by Gson, with success and connected flags and an optional node
 * id.
 */
package vc.uincubator.uin.data.api

import com.google.gson.annotations.SerializedName

data class HeartbeatResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("connected") val connected: Boolean,
    @SerializedName("nodeId") val nodeId: String?,
)
