package com.lorvabex.zero27apps.ui

/**
 * Another stopMigration callback; its behaviour matches StopMigration and StopMigration46.
 */
private class StopMigration47(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.stopMigration()
  }
}
