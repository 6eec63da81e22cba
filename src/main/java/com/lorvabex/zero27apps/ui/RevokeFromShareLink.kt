/*
 * Forwards the given id string to AppViewModel.revokeFromShareLink when invoked.
 */
package com.lorvabex.zero27apps.ui

class RevokeFromShareLink(private val receiver: AppViewModel) : Function1<String, Unit> {
  override fun invoke(id: String) {
    receiver.revokeFromShareLink(id)
  }
}
