package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweImportPreviewBody(val csv: String)
