/*
 * Holds one device record from the API, with all timestamps kept as raw strings. Only id has an
 * explicit JSON name.
 */
package vc.uincubator.uin.data.model

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("_id")
    val id: String? = null,

    val deviceName: String? = null,

    val deviceId: String,
    val deviceFingerprint: String? = null,
    val boundAt: String? = null,
    val active: Boolean? = null,
    val canUnbindAt: String? = null,
    val createdAt: String? = null,
    val lastSeenAt: String? = null
)
