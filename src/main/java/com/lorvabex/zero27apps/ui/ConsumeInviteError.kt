/*
 * Calls consumeInviteError on the held AppViewModel when invoked without arguments.
 */
package com.lorvabex.zero27apps.ui

class ConsumeInviteError(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.consumeInviteError()
  }
}
