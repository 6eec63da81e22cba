/*
 * Forwards a request id string to AppViewModel.cancelRequest when invoked as a function.
 */
package com.lorvabex.zero27apps.ui

class CancelRequest(private val receiver: AppViewModel) : Function1<String, Unit> {
  override fun invoke(id: String) {
    receiver.cancelRequest(id)
  }
}
