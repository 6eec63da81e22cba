/*
 * Invoking this wrapper calls retryInvitePreview on the held AppViewModel instance.
 */
package com.lorvabex.zero27apps.ui

private class RetryInvitePreview(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.retryInvitePreview()
  }
}
