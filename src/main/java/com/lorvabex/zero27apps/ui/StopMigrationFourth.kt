package com.lorvabex.zero27apps.ui

/**
 * Another stopMigration callback; its behaviour matches StopMigration and StopMigrationThird.
 */
private class StopMigrationFourth(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.stopMigration()
  }
}
