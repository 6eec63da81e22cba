package com.lorvabex.zero27apps.ui

import com.lorvabex.zero27apps.auth.InvitationLink
import com.lorvabex.zero27apps.data.ModuleDto
import com.lorvabex.zero27apps.data.UserDto
import com.lorvabex.zero27apps.data.WidgetDto
import com.lorvabex.zero27apps.ui.theme.ThemePreference

/** Estat d'arrencada de la UI. */
sealed interface AppState {
    data object Loading : AppState

    /** Cal iniciar sessió a [instance], amb un [notice] opcional. */
    data class NeedsLogin(val instance: String, val notice: LoginNotice? = null) : AppState

    /**
     * Carries the invitation link this state was created for.
     */
    data class NeedsInvite(val link: InvitationLink) : AppState

    /**
     * Widgets default to an empty list, so a signed-in state can be built from user and modules
     * alone.
     */
    data class SignedIn(
        val instance: String,
        val user: UserDto,
        val modules: List<ModuleDto>,
        val widgets: List<WidgetDto> = emptyList(),
    ) : AppState

    data class Failure(val reason: FailureReason) : AppState
}

// Mapeig del text de la preferència a [ThemePreference]; qualsevol altre valor és SYSTEM.
fun String.toThemePreference(): ThemePreference = when (this) {
    "light" -> ThemePreference.LIGHT
    "dark" -> ThemePreference.DARK
    else -> ThemePreference.SYSTEM
}
