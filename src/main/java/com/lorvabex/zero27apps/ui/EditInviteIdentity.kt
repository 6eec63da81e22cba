/*
 * Invoking this private wrapper calls editInviteIdentity on the captured view model.
 */
package com.lorvabex.zero27apps.ui

private class EditInviteIdentity(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.editInviteIdentity()
  }
}
