/*
 * No-argument function that forwards each invocation to the view model's signOut.
 */
package com.lorvabex.zero27apps.ui

class SignOutAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.signOut()
    }
}
