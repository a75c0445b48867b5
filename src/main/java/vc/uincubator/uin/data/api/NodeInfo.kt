package vc.uincubator.uin.data.api

import com.google.gson.annotations.SerializedName

/**
 * VLESS settings of the assigned node (the "protocol" object of AssignNodeResponse). VpnViewModel
 * writes them into the VLESS URL query: sni, fp, pbk, sid, type.
 */
data class NodeInfo(
    @SerializedName("protocol") val protocol: String?,
    @SerializedName("port") val port: Int?,
    @SerializedName("encryption") val encryption: String?,
    @SerializedName("flow") val flow: String?,
    @SerializedName("security") val security: String?,
    @SerializedName("sni") val sni: String?,
    @SerializedName("fingerprint") val fingerprint: String?,
    @SerializedName("publicKey") val publicKey: String?,
    @SerializedName("shortId") val shortId: String?,
    @SerializedName("network") val network: String?,
)
