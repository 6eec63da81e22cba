/*
 * Wraps AppViewModel.cancelInvite as a no-argument function value that returns Unit.
 */
package com.lorvabex.zero27apps.ui

private class CancelInvite(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.cancelInvite()
  }
}
