/*
 * Invoking this runs stopMigration on the view model it was built with.
 */
package com.lorvabex.zero27apps.ui

class StopMigrationSecondAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.stopMigration()
    }
}
