package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweIdentityList(val identities: List<OweIdentityDto> = emptyList())
