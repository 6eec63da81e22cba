/*
 * Passes the instance string to changeInstance and returns the view model's Boolean unchanged.
 */
package com.lorvabex.zero27apps.ui

class ChangeInstanceShellAction(private val viewModel: AppViewModel) : (String) -> Boolean {
    override fun invoke(instance: String): Boolean = viewModel.changeInstance(instance)
}
