/*
 * Immutable snapshot of VPN connection status; a default-constructed value means idle,
 * disconnected and with no error or addresses.
 */
package vc.uincubator.uin.vpn

data class VpnState(
  val isConnected: Boolean = false,
  val isConnecting: Boolean = false,
  val isDisconnecting: Boolean = false,
  val error: String? = null,
  val statusMessage: String? = null,
  val serverInfo: String? = null,
  val currentIp: String? = null,
  val originalIp: String? = null,
  val connectionStartTime: Long? = null
)
