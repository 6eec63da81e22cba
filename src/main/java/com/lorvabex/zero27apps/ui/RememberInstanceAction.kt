/*
 * Passes an instance string to rememberInstance and returns its nullable String result.
 */
package com.lorvabex.zero27apps.ui

class RememberInstanceAction(private val viewModel: AppViewModel) : (String) -> String? {
    override fun invoke(instance: String): String? = viewModel.rememberInstance(instance)
}
