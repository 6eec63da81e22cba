package com.lorvabex.zero27apps.ui

/**
 * Also calls cancelInvite; it behaves the same as CancelInvite and CancelInviteSecond.
 */
private class CancelInviteThird(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.cancelInvite()
  }
}
