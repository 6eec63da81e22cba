/*
 * Wraps AppViewModel.startMigration so callers can trigger it as a plain function.
 */
package com.lorvabex.zero27apps.ui

class StartMigration(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.startMigration()
  }
}
