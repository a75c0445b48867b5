package vc.uincubator.uin.vpn

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.io.DataInputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

object VlessProtocol {
  private const val TAG = "VlessProtocol"
  
  // VLESS protocol constants
  const val VERSION: Byte = 0x00
  const val CMD_TCP: Byte = 0x01
  const val CMD_UDP: Byte = 0x02
  const val CMD_MUX: Byte = 0x03
  const val ATYP_IPV4: Byte = 0x01
  const val ATYP_IPV6: Byte = 0x03
  const val ATYP_DOMAIN: Byte = 0x02
  const val ADDON_LENGTH: Byte = 0x00 // No addons
  
  fun createRequest(
    uuid: String,
    command: Byte,
    destAddress: String,
    destPort: Int
  ): ByteArray {
    val buffer = ByteBuffer.allocate(1024)
    
    // VLESS protocol v0
    buffer.put(VERSION) // Version
    
    // UUID (16 bytes)
    buffer.put(parseUuid(uuid))
    
    // Addon length = 0 (no addons)
    buffer.put(ADDON_LENGTH)
    
    // Command (1 byte)
    buffer.put(command)
    
    // Port (2 bytes, big-endian)
    buffer.putShort(destPort.toShort())
    
    // Address type + address
    val addressBytes = encodeAddress(destAddress)
    buffer.put(addressBytes)
    
    // Return trimmed buffer
    val result = ByteArray(buffer.position())
    buffer.rewind()
    buffer.get(result)
    return result
  }
  
  fun parseResponse(input: DataInputStream): Boolean {
    return try {
      // Read version and addon length
      val version = input.readByte()
      val addonLength = input.readByte()
      
      // Skip addons if any
      if (addonLength > 0) {
        input.skipBytes(addonLength.toInt())
      }
      
      Log.d(TAG, "Response received: version=$version, addonLength=$addonLength")
      
      // Version should be 0
      version == VERSION
    } catch (e: Exception) {
      SentryLogcatAdapter.e(TAG, "Failed to parse response", e)
      false
    }
  }
  
  private fun encodeAddress(address: String): ByteArray {
    val buffer = ByteBuffer.allocate(256)
    
    try {
      // Try to parse as IP address (only a literal, so a domain name is not resolved here)
      val inetAddress = if (address.contains(':') || address.all { it.isDigit() || it == '.' }) InetAddress.getByName(address) else null
      
      when (inetAddress) {
        is Inet4Address -> {
          buffer.put(ATYP_IPV4)
          buffer.put(inetAddress.address)
        }
        is Inet6Address -> {
          buffer.put(ATYP_IPV6)
          buffer.put(inetAddress.address)
        }
        else -> {
          // Fallback to domain
          encodeDomain(buffer, address)
        }
      }
    } catch (e: Exception) {
      // Treat as domain name
      encodeDomain(buffer, address)
    }
    
    val result = ByteArray(buffer.position())
    buffer.rewind()
    buffer.get(result)
    return result
  }
  
  private fun encodeDomain(buffer: ByteBuffer, domain: String) {
    buffer.put(ATYP_DOMAIN)
    buffer.put(domain.length.toByte())
    buffer.put(domain.toByteArray())
  }
  
  fun parseUuid(uuid: String): ByteArray {
    // Remove dashes
    val cleanUuid = uuid.replace("-", "")
    
    // Convert to bytes
    if (cleanUuid.length != 32) {
      throw IllegalArgumentException("Invalid UUID format")
    }
    
    val bytes = ByteArray(16)
    for (i in 0 until 16) {
      val hex = cleanUuid.substring(i * 2, i * 2 + 2)
      bytes[i] = hex.toInt(16).toByte()
    }
    
    return bytes
  }
  
  fun extractDestination(ipPacket: ByteArray): Pair<String, Int>? {
    if (ipPacket.size < 20) return null
    
    val buffer = ByteBuffer.wrap(ipPacket)
    buffer.order(ByteOrder.BIG_ENDIAN)
    
    // Parse IPv4 header
    val versionAndHeaderLength = buffer.get().toInt()
    val version = (versionAndHeaderLength shr 4) and 0x0F
    val ipHeaderLength = (versionAndHeaderLength and 0x0F) * 4
    
    if (version != 4) {
      // Only IPv4 is supported
      Log.d(TAG, "")
      return null
    }
    
    buffer.position(9) // Skip to protocol field
    val protocol = buffer.get().toInt() and 0xFF
    
    // Get destination IP
    buffer.position(16) // Skip to destination IP
    val destIp = buffer.get().toInt() and 0xFF
    val destIp2 = buffer.get().toInt() and 0xFF
    val destIp3 = buffer.get().toInt() and 0xFF
    val destIp4 = buffer.get().toInt() and 0xFF
    
    val destAddress = "$destIp.$destIp2.$destIp3.$destIp4"
    
    // Get destination port (only for TCP/UDP)
    var destPort = 80 // default
    if (protocol == 6 || protocol == 17) { // TCP or UDP
      if (ipPacket.size >= ipHeaderLength + 4) {
        buffer.position(ipHeaderLength + 2) // Skip to dest port in UDP/TCP header
        destPort = buffer.short.toInt() and 0xFFFF
      }
    }
    
    return Pair(destAddress, destPort)
  }
}
