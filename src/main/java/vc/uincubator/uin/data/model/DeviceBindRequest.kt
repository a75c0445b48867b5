/*
 * Carries three non-null identifiers for binding a device.
 */
package vc.uincubator.uin.data.model

data class DeviceBindRequest(
    val deviceFingerprint: String,
    val deviceId: String,
    val deviceName: String
)
