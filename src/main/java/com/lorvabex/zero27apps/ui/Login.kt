package com.lorvabex.zero27apps.ui

/**
 * Email goes first and password second, matching the order login expects.
 */
private class Login(private val receiver: AppViewModel) : Function2<String, String, Unit> {
  override fun invoke(email: String, password: String) {
    receiver.login(email, password)
  }
}
