/*
 * No-argument function that calls the view model's installUpdate each time it is invoked.
 */
package com.lorvabex.zero27apps.ui

class InstallUpdateAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.installUpdate()
    }
}
