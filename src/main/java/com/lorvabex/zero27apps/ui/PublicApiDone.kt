package com.lorvabex.zero27apps.ui

/**
 * Does nothing and returns Unit at once.
 */
private suspend fun publicApiDone(): Unit = Unit
