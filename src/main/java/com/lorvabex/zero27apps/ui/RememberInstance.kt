/*
 * Forwards the instance string to rememberInstance and returns its nullable String result.
 */
package com.lorvabex.zero27apps.ui

private class RememberInstance(private val receiver: AppViewModel) : Function1<String, String?> {
  override fun invoke(instance: String) = receiver.rememberInstance(instance)
}
