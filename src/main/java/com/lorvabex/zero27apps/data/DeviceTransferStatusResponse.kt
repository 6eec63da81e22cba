/*
 * Wraps a transfer status under a transfer key, which has no default and so must be present.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTransferStatusResponse(val transfer: DeviceTransferStatusDto)
