/*
 * Calls AppViewModel.togglePrivacy each time this zero-argument function value is invoked.
 */
package com.lorvabex.zero27apps.ui

private class TogglePrivacy(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.togglePrivacy()
  }
}
