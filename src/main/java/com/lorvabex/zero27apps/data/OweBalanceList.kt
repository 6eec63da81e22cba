/*
 * Wraps the balances array; if the key is missing, decoding gives an empty list.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweBalanceList(val balances: List<OweBalanceDto> = emptyList())
