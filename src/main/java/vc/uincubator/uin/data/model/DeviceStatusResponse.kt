/*
 * Reports device count, limit, and device list; canRebindAt may be null.
 */
package vc.uincubator.uin.data.model

data class DeviceStatusResponse(
    val deviceCount: Int,
    val maxDevices: Int,
    val canAddDevice: Boolean,
    val canRebindAt: String? = null,
    val devices: List<Device>
)
