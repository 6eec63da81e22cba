/*
 * Hands the link string straight to revealInvitationLink on the stored view model.
 */
package com.lorvabex.zero27apps.ui

class RevealInvitationLink(private val receiver: AppViewModel) : Function1<String, Unit> {
  override fun invoke(link: String) {
    receiver.revealInvitationLink(link)
  }
}
