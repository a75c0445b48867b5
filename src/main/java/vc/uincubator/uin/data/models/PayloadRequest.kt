/*
 * Holds one secret string, which Gson serializes under the JSON key "secret".
 */
package vc.uincubator.uin.data.models

import com.google.gson.annotations.SerializedName

data class PayloadRequest(
    @SerializedName("secret")
    val secret: String
)
