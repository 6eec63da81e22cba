package com.lorvabex.zero27apps.ui

/**
 * Same as RememberInstance: returns rememberInstance's string result as it is.
 */
private class RememberInstanceSecond(private val receiver: AppViewModel) : Function1<String, String?> {
  override fun invoke(instance: String) = receiver.rememberInstance(instance)
}
