package com.lorvabex.zero27apps.ui

import com.lorvabex.zero27apps.data.RefreshResult

/**
 * Always yields NoSession without calling anything.
 */
private suspend fun publicApiNoSession(): RefreshResult = RefreshResult.NoSession
