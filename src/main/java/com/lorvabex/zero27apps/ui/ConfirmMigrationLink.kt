/*
 * Runs AppViewModel.confirmMigrationLink each time this function object is invoked.
 */
package com.lorvabex.zero27apps.ui

class ConfirmMigrationLink(private val receiver: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.confirmMigrationLink()
  }
}
