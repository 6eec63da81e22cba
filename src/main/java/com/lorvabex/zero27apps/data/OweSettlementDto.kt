/*
 * Serializable settlement of transfers; missing fields decode as exact with no transfers.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweSettlementDto(val exact: Boolean = true, val transfers: List<OweTransferDto> = emptyList())
