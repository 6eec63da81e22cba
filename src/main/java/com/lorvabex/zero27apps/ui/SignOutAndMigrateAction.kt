package com.lorvabex.zero27apps.ui

// CLASS with single operator fun invoke.
class SignOutAndMigrateAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        // Each call forwards straight to the view model; this class keeps no state.
        viewModel.signOutAndMigrate()
    }
}
