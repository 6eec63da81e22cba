/*
 * Forwards every invocation to the view model's installUpdate, with no arguments.
 */
package com.lorvabex.zero27apps.ui

class InstallUpdateShellAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.installUpdate()
    }
}
