/*
 * Runs the view model's dismissJoinLink when invoked as a no-argument function.
 */
package com.lorvabex.zero27apps.ui

class DismissJoinLinkAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissJoinLink()
    }
}
