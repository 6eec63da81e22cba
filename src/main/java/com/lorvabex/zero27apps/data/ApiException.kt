package com.lorvabex.zero27apps.data

import java.io.IOException

/** An error from the API. */
class ApiException(
    val code: String,
    val status: Int,
    override val message: String = code,
    val detailsCode: String? = null,
    // True when the failure happened before any response came back.
    val network: Boolean = false,
) : Exception(message) {
    /**
     * Status 0 and network true mark failures with no HTTP response; a null IOException message
     * falls back to fixed text.
     */
    companion object {
        /** A failure with no server response. */
        fun networkFailure(cause: IOException): ApiException = ApiException(
            code = "network_error",
            status = 0,
            message = cause.message ?: "network error",
            network = true,
        )
    }
}
