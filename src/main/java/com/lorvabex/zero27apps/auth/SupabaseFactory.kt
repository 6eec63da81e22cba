/*
 * Builds a Supabase client with Auth and Realtime; sessions are kept through
 * EncryptedSessionManager over the factory's store, and tokens refresh automatically.
 */
package com.lorvabex.zero27apps.auth

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.realtime.Realtime

class SupabaseFactory(private val sessionStore: EncryptedStringStore) {

    fun create(supabaseUrl: String, anonKey: String): SupabaseClient =
        createSupabaseClient(supabaseUrl, anonKey) {
            install(Auth) {
                // Every client from create shares the one store given to this factory.
                sessionManager = EncryptedSessionManager(sessionStore)
                alwaysAutoRefresh = true
            }
            install(Realtime)
        }
}
