/*
 * Passes amount and nullable reason, in that order, to AppViewModel.requestQuota.
 */
package com.lorvabex.zero27apps.ui

class RequestQuota(private val receiver: AppViewModel) : Function2<Int, String?, Unit> {
  override fun invoke(amount: Int, reason: String?) {
    receiver.requestQuota(amount, reason)
  }
}
