/*
 * Wraps AppViewModel.dismissShareLink so it can be passed as a no-argument callback.
 */
package com.lorvabex.zero27apps.ui

class DismissShareLink(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.dismissShareLink()
  }
}
