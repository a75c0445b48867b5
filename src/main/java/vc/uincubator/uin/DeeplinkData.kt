package vc.uincubator.uin

/**
 * A deep link opened into the app: its host ("login", "open") and its query parameters.
 */
data class DeeplinkData(
    val host: String,
    val params: Map<String, String>
)
