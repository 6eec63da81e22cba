/*
 * Serializable auth settings that map the snake_case keys supabase_url and supabase_anon_key, both
 * of which must be present when decoding.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthConfig(
    @SerialName("supabase_url") val supabaseUrl: String,
    @SerialName("supabase_anon_key") val supabaseAnonKey: String
)
