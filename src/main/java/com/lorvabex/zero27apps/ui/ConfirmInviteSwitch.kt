/*
 * Exposes AppViewModel.confirmInviteSwitch as a zero-argument callback returning Unit.
 */
package com.lorvabex.zero27apps.ui

private class ConfirmInviteSwitch(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.confirmInviteSwitch()
  }
}
