/*
 * Serializable transfer record: an id object plus a token and path that may be omitted.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTransferCreatedDto(
    val transfer: DeviceTransferIdDto,
    val token: String = "",
    val path: String = ""
)
