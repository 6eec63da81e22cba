/*
 * Each invocation calls stopJoinCode on the AppViewModel passed to the constructor.
 */
package com.lorvabex.zero27apps.ui

class StopJoinCode(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.stopJoinCode()
  }
}
