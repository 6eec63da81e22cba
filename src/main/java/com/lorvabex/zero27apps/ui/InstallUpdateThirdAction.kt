/*
 * Calls installUpdate on the held view model whenever this function is invoked.
 */
package com.lorvabex.zero27apps.ui

class InstallUpdateThirdAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.installUpdate()
    }
}
