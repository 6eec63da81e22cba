/*
 * Private wrapper making the same stopMigration call as the public StopMigration class.
 */
package com.lorvabex.zero27apps.ui

private class StopMigrationSecond(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.stopMigration()
  }
}
