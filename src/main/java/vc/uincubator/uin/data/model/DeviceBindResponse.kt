/*
 * Holds a bind result; message and device default to null.
 */
package vc.uincubator.uin.data.model

data class DeviceBindResponse(
    val success: Boolean,
    val message: String? = null,
    val device: Device? = null
)
