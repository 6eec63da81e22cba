/*
 * Turns AppViewModel.createInviteLink into a function value that UI code can hold.
 */
package com.lorvabex.zero27apps.ui

class CreateInviteLink(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.createInviteLink()
  }
}
