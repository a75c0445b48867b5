// Stand-in for the backend's countries endpoint: the regions the VPN serves, named per X-Lang (en / zh-CN).
package stubs.api

/** One served region: code, flag emoji, names and status per language. */
class ServedCountry(val region: String, val flag: String, val names: Map<String, String>, val status: Map<String, String>)

private val available = mapOf("en" to "Available", "zh-CN" to "可用")
private val maintenance = mapOf("en" to "Under Maintenance", "zh-CN" to "维护中")

/** The regions this server has nodes in. */
val servedCountries = listOf(
    ServedCountry("us", "🇺🇸", mapOf("en" to "United States", "zh-CN" to "美国"), available),
    ServedCountry("jp", "🇯🇵", mapOf("en" to "Japan", "zh-CN" to "日本"), available),
    ServedCountry("sg", "🇸🇬", mapOf("en" to "Singapore", "zh-CN" to "新加坡"), available),
    ServedCountry("de", "🇩🇪", mapOf("en" to "Germany", "zh-CN" to "德国"), available),
    ServedCountry("gb", "🇬🇧", mapOf("en" to "United Kingdom", "zh-CN" to "英国"), maintenance),
)

fun ApiServer.installCountries() {
    // GET .../connection/countries/ with X-User-Id, X-Auth-Token, X-Lang -> [{countryName, region, flag, status}]
    route("GET", "/api/v1/service/vpn/connection/countries/") { call ->
        val userId = call.userId
        if (userId == null || userId != call.header("X-User-Id")) return@route error(401, "Invalid or expired token")
        // Unknown languages get English, as the app falls back to English.
        val lang = call.header("X-Lang")?.takeIf { it == "zh-CN" } ?: "en"
        ok(servedCountries.map {
            mapOf("countryName" to it.names[lang], "region" to it.region, "flag" to it.flag, "status" to it.status[lang])
        })
    }
}
