/*
 * Each invocation forwards directly to AppViewModel.createJoinCode with no arguments.
 */
package com.lorvabex.zero27apps.ui

class CreateJoinCode(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.createJoinCode()
  }
}
