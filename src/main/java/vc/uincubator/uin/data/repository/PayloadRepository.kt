/*
 * Unwraps the payload API client's results and passes failures on unchanged. A successful payload
 * fetch also keeps its UUID for getSavedUuid.
 */
package vc.uincubator.uin.data.repository

import vc.uincubator.uin.data.api.PayloadApiClient

class PayloadRepository {
    /**
     * Null until a payload fetch succeeds; a failed fetch keeps the last value.
     */
    private var savedUuid: String? = null
    private val payloadApiClient = PayloadApiClient()

    suspend fun getPayloadAndUuid(): Result<Pair<String, String>> {
        val result = payloadApiClient.getPayloadWithUUID()
        // The returned pair puts the payload first, then the UUID.
        return result.fold(
            onSuccess = { (uuid, response) ->
                savedUuid = uuid
                Result.success(Pair(response.payload, uuid))
            },
            onFailure = { Result.failure(it) }
        )
    }

    suspend fun getToken(secret: String, userId: String): Result<String> {
        val result = payloadApiClient.getToken(secret, userId)
        return result.fold(
            onSuccess = { response -> Result.success(response.token) },
            onFailure = { Result.failure(it) }
        )
    }

    fun getSavedUuid(): String? = savedUuid
}
