package com.lorvabex.zero27apps.ui

class AcceptInviteAction(private val viewModel: AppViewModel) : (String, String, String) -> Unit {
    override fun invoke(password: String, name: String, email: String) {
        // Arguments must stay in order: password, then name, then email.
        viewModel.acceptInvite(password, name, email)
    }
}
