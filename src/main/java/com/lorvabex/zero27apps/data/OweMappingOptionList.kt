package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweMappingOptionList(val options: List<OweMappingOptionDto> = emptyList())
