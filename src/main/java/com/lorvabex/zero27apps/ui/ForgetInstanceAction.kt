/*
 * Forwards an instance string to the view model's forgetInstance and returns nothing.
 */
package com.lorvabex.zero27apps.ui

class ForgetInstanceAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(instance: String) {
        viewModel.forgetInstance(instance)
    }
}
