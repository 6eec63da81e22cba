/*
 * Hands the given instance string to AppViewModel.forgetInstance and returns Unit.
 */
package com.lorvabex.zero27apps.ui

private class ForgetInstance(private val receiver: AppViewModel) : Function1<String, Unit> {
  override fun invoke(instance: String) {
    receiver.forgetInstance(instance)
  }
}
