/*
 * Exposes AppViewModel.retryPush as a private zero-argument function value returning Unit.
 */
package com.lorvabex.zero27apps.ui

private class RetryPush(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.retryPush()
  }
}
