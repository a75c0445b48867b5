/*
 * Holds a node-assignment reply parsed by Gson; every field except _id is declared nullable.
 */
package vc.uincubator.uin.data.api

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "protocol" fills nodeInfo.
 */
data class AssignNodeResponse(
    @SerializedName("_id") val _id: String,
    @SerializedName("server") val server: String?,
    @SerializedName("ipAddress") val ipAddress: String?,
    @SerializedName("protocol") val nodeInfo: NodeInfo?,
    @SerializedName("uuid") val uuid: String?,
)
