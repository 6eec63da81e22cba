package com.lorvabex.zero27apps.ui

class AcceptInviteAction(private val viewModel: AppViewModel) : (String, String, String) -> Unit {
    override fun invoke(code: String, instance: String, joinUrl: String) {
        // Arguments must stay in order: code, then instance, then join URL.
        viewModel.acceptInvite(code, instance, joinUrl)
    }
}
