/*
 * Calls signOutAndMigrate on the held view model whenever invoked without arguments.
 */
package com.lorvabex.zero27apps.ui

class SignOutAndMigrateAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.signOutAndMigrate()
    }
}
