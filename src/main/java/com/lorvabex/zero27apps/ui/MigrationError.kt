package com.lorvabex.zero27apps.ui

/** Error reported by the migration transfer flow. */
enum class MigrationError { NETWORK, GENERIC, SIGNED_IN, AUTH }
