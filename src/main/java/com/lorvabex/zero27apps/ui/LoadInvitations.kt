/*
 * Calls loadInvitations on the stored AppViewModel each time the function runs.
 */
package com.lorvabex.zero27apps.ui

class LoadInvitations(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.loadInvitations()
  }
}
