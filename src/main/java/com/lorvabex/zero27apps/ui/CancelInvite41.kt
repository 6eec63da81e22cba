package com.lorvabex.zero27apps.ui

/**
 * Also calls cancelInvite; it behaves the same as CancelInvite and CancelInvite37.
 */
private class CancelInvite41(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.cancelInvite()
  }
}
