/*
 * Hands one instance string to the view model's changeInstance and returns its Boolean.
 */
package com.lorvabex.zero27apps.ui

class ChangeInstanceAction(private val viewModel: AppViewModel) : (String) -> Boolean {
    override fun invoke(instance: String): Boolean = viewModel.changeInstance(instance)
}
