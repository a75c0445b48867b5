package vc.uincubator.uin.vpn

import java.net.URLDecoder

data class VlessConfig(
  val uuid: String,
  val host: String,
  val port: Int,
  val encryption: String,
  val flow: String?,
  val security: String,
  val sni: String?,
  val fingerprint: String?,
  val publicKey: String?,
  val shortId: String?,
  val type: String,
  val headerType: String?,
  val remark: String?,
) {
  
  // Aliases for type and remark
  val network: String get() = type
  val remarks: String? get() = remark
  
  override fun toString(): String =
    "VlessConfig(uuid=$uuid, host=$host, port=$port, encryption=$encryption, flow=$flow, security=$security, sni=$sni, fingerprint=$fingerprint, publicKey=$publicKey, shortId=$shortId, type=$type, headerType=$headerType, remark=$remark)"
  
  companion object {
    fun parseVlessUrl(url: String): VlessConfig? {
      if (!url.startsWith("vless://")) return null
      
      try {
        // Remove protocol prefix
        var content = url.substring(8)
        
        // Extract remark/name from fragment if present
        val hashIndex = content.indexOf('#')
        // The fragment is removed before searching for '?', so a '?' or '&' inside the remark
        // cannot split the query.
        val remark = if (hashIndex != -1) {
          val fragment = content.substring(hashIndex + 1)
          content = content.substring(0, hashIndex)
          URLDecoder.decode(fragment, "UTF-8")
        } else null
        
        // Split into base and query parts
        val queryIndex = content.indexOf("?")
        // A link without '?' is rejected, even though every query value has a default.
        if (queryIndex == -1) return null
        
        val base = content.substring(0, queryIndex)
        val query = content.substring(queryIndex + 1)
        
        // Parse UUID@host:port
        val atIndex = base.indexOf("@")
        if (atIndex == -1) return null
        
        val uuid = base.substring(0, atIndex)
        val hostPort = base.substring(atIndex + 1)
        
        // The last colon is used, so a bracketed IPv6 host such as [::1]:443 gives host "[::1]"
        // and port 443.
        val colonIndex = hostPort.lastIndexOf(":")
        if (colonIndex == -1) return null
        
        val host = hostPort.substring(0, colonIndex)
        val port = hostPort.substring(colonIndex + 1).toIntOrNull() ?: return null
        
        // Parse query parameters
        val params = parseQueryParams(query)
        
        return VlessConfig(
          uuid = uuid,
          host = host,
          port = port,
          encryption = params["encryption"] ?: "none",
          flow = params["flow"],
          security = params["security"] ?: "none",
          sni = params["sni"],
          fingerprint = params["fp"],
          publicKey = params["pbk"],
          shortId = params["sid"],
          type = params["type"] ?: "tcp",
          headerType = params["headerType"],
          remark = remark
        )
      } catch (e: Exception) {
        // Malformed percent escapes make URLDecoder throw, which lands here and returns null.
        e.printStackTrace()
        return null
      }
    }
    
    /**
     * Pieces without '=' are dropped, only values are decoded, and a repeated key keeps its last
     * value: "a=1&b&a=x=y" gives {a=x=y}.
     */
    private fun parseQueryParams(query: String): Map<String, String> {
      return query.split('&')
        .mapNotNull { param ->
          val parts = param.split('=', limit = 2)
          if (parts.size == 2) {
            parts[0] to URLDecoder.decode(parts[1], "UTF-8")
          } else null
        }
        .toMap()
    }
  }
}
