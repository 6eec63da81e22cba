package com.lorvabex.zero27apps.ui

/**
 * Same as RememberInstance33: returns rememberInstance's string result as it is.
 */
private class RememberInstance5(private val receiver: AppViewModel) : Function1<String, String?> {
  override fun invoke(instance: String) = receiver.rememberInstance(instance)
}
