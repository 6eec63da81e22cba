/*
 * No-argument function that forwards each call to the view model's dismissJoinLink.
 */
package com.lorvabex.zero27apps.ui

class DismissJoinLinkSecondAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissJoinLink()
    }
}
