package com.lorvabex.zero27apps.data

/** Outcome of an attempt to renew the session. */
enum class RefreshResult { Refreshed, NoSession, Network }
