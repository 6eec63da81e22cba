/*
 * No-argument function that forwards every call to the view model's stopMigration.
 */
package com.lorvabex.zero27apps.ui

class StopMigrationAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.stopMigration()
    }
}
