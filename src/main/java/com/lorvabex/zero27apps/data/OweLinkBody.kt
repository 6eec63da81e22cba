package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OweLinkBody(@SerialName("user_id") val userId: String)
