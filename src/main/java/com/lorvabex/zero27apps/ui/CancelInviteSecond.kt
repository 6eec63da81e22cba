/*
 * Makes the same cancelInvite call as CancelInvite, passable as a zero-argument lambda.
 */
package com.lorvabex.zero27apps.ui

private class CancelInviteSecond(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.cancelInvite()
  }
}
