/*
 * Takes an instance string and hands it to forgetInstance on the view model.
 */
package com.lorvabex.zero27apps.ui

class ForgetInstanceShellAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(instance: String) {
        viewModel.forgetInstance(instance)
    }
}
