package com.lorvabex.zero27apps.ui

import com.lorvabex.zero27apps.data.InvitationPreviewDto

/**
 * withEditedIdentity clears the error only together with signInRequired, so other errors survive
 * identity edits. Otherwise it returns the same instance.
 */
data class InviteState(
    val loading: Boolean = false,
    val preview: InvitationPreviewDto? = null,
    /** True while an action is in flight. */
    val pending: Boolean = false,
    val error: InviteError? = null,
    /** Set while awaiting the explicit switch confirmation. */
    val confirmSwitch: String? = null,
    /** EXISTING_SIGNIN_REQUIRED : l'utilisateur doit se connecter avec son compte existant. */
    val signInRequired: Boolean = false
) {
    /** El usuario EDITA la identidad ⇒ el mensaje de "email registrado" ya no aplica: se borra. */
    fun withEditedIdentity(): InviteState =
        if (signInRequired) copy(signInRequired = false, error = null) else this
}
