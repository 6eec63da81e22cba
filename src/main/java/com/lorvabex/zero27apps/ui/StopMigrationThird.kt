package com.lorvabex.zero27apps.ui

/**
 * Another stopMigration callback; its behaviour matches StopMigration and StopMigrationSecond.
 */
private class StopMigrationThird(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.stopMigration()
  }
}
