package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Metadata of the latest Android release. */
@Serializable
data class AndroidReleaseDto(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val tag: String = "",
    @SerialName("apk_url") val apkUrl: String,
    val sha256: String? = null,
)
