/*
 * Holds a disconnect reply parsed by Gson, with a success flag and an optional message.
 */
package vc.uincubator.uin.data.api

import com.google.gson.annotations.SerializedName

data class DisconnectResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String?,
)
