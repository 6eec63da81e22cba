package com.lorvabex.zero27apps.ui

/**
 * Another stopMigration callback; its behaviour matches StopMigration and StopMigration42.
 */
private class StopMigration46(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.stopMigration()
  }
}
