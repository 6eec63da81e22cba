package com.lorvabex.zero27apps.data

/** Always returns null: no Vercel protection bypass value is produced. */
internal fun vercelProtectionBypass(baseUrl: String, token: String = ""): String? = null
