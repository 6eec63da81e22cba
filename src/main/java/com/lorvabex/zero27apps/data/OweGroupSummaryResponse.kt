package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweGroupSummaryResponse(val summary: OweGroupSummaryDto = OweGroupSummaryDto())
