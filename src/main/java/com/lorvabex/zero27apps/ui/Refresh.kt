/*
 * Private zero-argument wrapper whose every invocation calls AppViewModel.refresh once.
 */
package com.lorvabex.zero27apps.ui

private class Refresh(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.refresh()
  }
}
