package com.lorvabex.zero27apps.ui

/**
 * Username goes first and password second, matching the order login expects.
 */
private class Login(private val receiver: AppViewModel) : Function2<String, String, Unit> {
  override fun invoke(username: String, password: String) {
    receiver.login(username, password)
  }
}
