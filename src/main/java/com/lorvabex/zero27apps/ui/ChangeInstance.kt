/*
 * Passes the instance string to changeInstance and returns its Boolean result unchanged.
 */
package com.lorvabex.zero27apps.ui

private class ChangeInstance(private val receiver: AppViewModel) : Function1<String, Boolean> {
  override fun invoke(instance: String) = receiver.changeInstance(instance)
}
