/*
 * Exposes AppViewModel.stopMigration as a public zero-argument callback returning Unit.
 */
package com.lorvabex.zero27apps.ui

class StopMigration(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.stopMigration()
  }
}
