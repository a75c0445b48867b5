/*
 * Wraps a single secret that Gson writes as the JSON field "secret".
 */
package vc.uincubator.uin.data.models

import com.google.gson.annotations.SerializedName

data class TokenRequest(
    @SerializedName("secret")
    val secret: String
)
