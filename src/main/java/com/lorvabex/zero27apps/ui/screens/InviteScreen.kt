/*
 * Renders the invitation acceptance screen from an InviteState the caller supplies, and hands user
 * actions back through callbacks. It shows one of four things: a loading spinner, a load failure
 * with retry, a closed-invitation message, or the acceptance form. Form entries live in saveable
 * local state and reach the caller only through onSubmit, while onEmailChanged fires on every
 * email edit. Whether the user signs in to an existing account or creates a new password depends
 * on the preview's accountExists or the state's signInRequired, which changes labels, validation
 * and the extra control under the password. Text uses the invitation's locale whenever a preview
 * is loaded.
 */
package com.lorvabex.zero27apps.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvabex.zero27apps.auth.InvitationLink
import com.lorvabex.zero27apps.data.InvitationPreviewDto
import com.lorvabex.zero27apps.ui.InviteError
import com.lorvabex.zero27apps.ui.InviteState
import com.lorvabex.zero27apps.ui.components.BrandTile
import com.lorvabex.zero27apps.ui.components.BrandWordmark
import com.lorvabex.zero27apps.ui.components.EyeIcon
import com.lorvabex.zero27apps.ui.i18n.AppStrings
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.i18n.Strings
import com.lorvabex.zero27apps.ui.theme.LocalPalette
import com.lorvabex.zero27apps.ui.theme.Palette
import com.lorvabex.zero27apps.ui.theme.appGradient
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Maps each InviteError to its localized message. The when has no else branch, so a new
 * InviteError value needs a mapping here before this compiles. NETWORK reuses the shared
 * network-failure string, and CONFLICT is shown as a deactivated-account message.
 */
private fun inviteErrorText(error: InviteError, strings: Strings): String = when (error) {
    InviteError.EXPIRED -> strings.inviteExpired
    InviteError.USED -> strings.inviteUsed
    InviteError.NOT_FOUND -> strings.inviteNotFound
    InviteError.NETWORK -> strings.failureNetwork
    InviteError.WRONG_CREDENTIALS -> strings.inviteWrongPassword
    InviteError.EXISTING_SIGNIN_REQUIRED -> strings.inviteSignInRequired
    InviteError.VALIDATION -> strings.inviteValidation
    InviteError.RATE_LIMITED -> strings.inviteRateLimited
    InviteError.CONFLICT -> strings.inviteAccountDeactivated
    InviteError.GENERIC -> strings.inviteFailed
}

/**
 * Formats expiresAt as a medium-length localized date, using the invitation's own locale and time
 * zone. Any exception, such as an expiresAt that Instant.parse rejects or a timezone ZoneId.of
 * does not know, is caught by runCatching and the raw expiresAt string is shown instead.
 */
private fun expiryText(preview: InvitationPreviewDto): String = runCatching {
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.forLanguageTag(preview.locale))
        .withZone(ZoneId.of(preview.timezone))
        .format(Instant.parse(preview.expiresAt))
}.getOrDefault(preview.expiresAt)

/**
 * Label and value each take weight 1f, so each gets half the row; a long value wraps inside its
 * right-aligned half instead of pushing the label aside.
 */
@Composable
private fun Detail(label: String, value: String) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = p.mutedForeground, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(value, fontSize = 13.sp, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun InvitationCard(preview: InvitationPreviewDto, strings: Strings) {
    val p = LocalPalette.current
    // When roleApplies is false the card shows the current-role text and ignores role. Only the
    // exact string "admin" gets the admin label; any other role value, including an unknown one,
    // is shown as member.
    val role = when {
        !preview.roleApplies -> strings.inviteCurrentRole
        preview.role == "admin" -> strings.inviteAdmin
        else -> strings.inviteMember
    }
    Column(
        Modifier.fillMaxWidth().background(p.surface, RoundedCornerShape(16.dp))
            .border(1.dp, p.border, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Email and name appear here only when the user is not asked to enter them; with
        // requiresIdentity they are typed into the form instead. A null field simply omits its
        // row.
        if (!preview.requiresIdentity) {
            preview.email?.let { Detail(strings.email, it) }
            preview.name?.let { Detail(strings.inviteDetailsName, it) }
        }
        Detail(strings.inviteInstance, preview.instanceName)
        // With no inviter name, the instance name stands in as the inviter.
        Detail(strings.inviteInvitedBy, preview.inviterName ?: preview.instanceName)
        Detail(strings.inviteRole, role)
        Detail(strings.inviteExpires, expiryText(preview))
    }
}

@Composable
fun InviteScreen(
    link: com.lorvabex.zero27apps.auth.InvitationLink,
    state: InviteState,
    onSubmit: (password: String, name: String, email: String) -> Unit,
    onEmailChanged: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    val p = LocalPalette.current
    val localStrings = LocalStrings.current
    // Use the invitation's own locale when the preview provides one.
    val strings = remember(state.preview?.locale) {
        state.preview?.let { AppStrings.forLanguage(it.locale) } ?: localStrings
    }
    // rememberSaveable keeps these entries across activity recreation, such as rotation, so typed
    // values are not lost.
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    var visible by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    val preview = state.preview
    // Sign-in mode applies if the preview reports an existing account or the state separately
    // demands sign-in. Either flag switches labels, validation and the control under the password
    // field.
    val hasAccount = (preview?.accountExists == true) || state.signInRequired
    val requiresIdentity = preview?.requiresIdentity == true
    // Identity fields are checked only when required. The email test is loose: "a@b" passes, while
    // "a b@c" (space) and "ab" (no @) fail.
    val emailReady = !requiresIdentity || (
            name.isNotBlank() &&
                    email.contains("@") &&
                    !email.contains(" ")
            )
    // The if is an expression, so this reads emailReady && (branch result). An existing account
    // needs any non-empty password. A new one needs at least 12 characters and a matching
    // confirmation: 11 characters fail, and 12 with an identical confirmation pass.
    val canSubmit = emailReady && if (hasAccount) {
        password.isNotEmpty()
    } else {
        password.length >= 12 && confirmation == password
    }
    val context = LocalContext.current
    Box(Modifier.fillMaxSize().background(appGradient(p)), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandTile(64.dp)
            Spacer(Modifier.height(16.dp))
            BrandWordmark(28.dp)
            Spacer(Modifier.height(6.dp))
            // Shows the instance address without its scheme. Only these exact lowercase prefixes
            // are removed, and a trailing slash is kept.
            Text(
                link.instance.removePrefix("https://").removePrefix("http://"),
                color = p.mutedForeground,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(18.dp))
            Text(strings.inviteTitle, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)

            // Branch order matters: loading wins even if an older preview exists, then a missing
            // preview counts as a failed load, then a non-pending invitation blocks the form.
            when {
                state.loading -> {
                    Spacer(Modifier.height(24.dp))
                    CircularProgressIndicator(color = p.accent)
                    Spacer(Modifier.height(10.dp))
                    Text(strings.inviteLoading, color = p.mutedForeground, fontSize = 13.sp)
                }
                preview == null -> {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        inviteErrorText(state.error ?: InviteError.GENERIC, strings),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(10.dp))
                    Button(onClick = onRetry, shape = RoundedCornerShape(12.dp)) {
                        Text(strings.tryAgain)
                    }
                    TextButton(onClick = onCancel) { Text(strings.inviteClose) }
                }
                preview.state != "pending" -> {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        if (preview.state == "used") strings.inviteUsed else strings.inviteExpired,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    TextButton(onClick = onCancel) { Text(strings.inviteClose) }
                }
                else -> {
                    Spacer(Modifier.height(18.dp))
                    InvitationCard(preview, strings)
                    Spacer(Modifier.height(14.dp))

                    // When identity is not required these fields are hidden, but onSubmit still
                    // receives name and email, which stay empty unless typed earlier.
                    if (requiresIdentity) {
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it },
                            label = { Text(strings.inviteDetailsName) },
                            singleLine = true,
                            enabled = !state.pending,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = email,
                            onValueChange = {
                                email = it
                                onEmailChanged()
                            },
                            label = { Text(strings.email) },
                            singleLine = true,
                            enabled = !state.pending,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(8.dp))
                    }

                    // In sign-in mode this is the last field, so the IME shows Done. For a new
                    // account the confirmation field follows, so it shows Next.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text(if (hasAccount) strings.inviteCurrentPassword else strings.password) },
                        supportingText = {
                            Text(
                                if (hasAccount) strings.inviteCurrentPasswordHint else strings.invitePasswordHint,
                                fontSize = 11.sp,
                            )
                        },
                        singleLine = true,
                        enabled = !state.pending,
                        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = if (hasAccount) ImeAction.Done else ImeAction.Next,
                        ),
                        trailingIcon = {
                            IconButton(
                                onClick = { visible = !visible },
                                modifier = Modifier.semantics {
                                    // The same visible flag controls both password fields, and the
                                    // description names the action the tap performs.
                                    contentDescription = if (visible) strings.hidePassword else strings.showPassword
                                },
                            ) { EyeIcon(visible, p.mutedForeground, Modifier.size(22.dp)) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    if (hasAccount) {
                        TextButton(
                            onClick = {
                                val url = link.instance.trimEnd('/') + "/forgot-password"
                                runCatching {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                }
                            },
                            enabled = !state.pending,
                        ) {
                            Text(strings.inviteForgot)
                        }
                    } else {
                        Spacer(Modifier.height(8.dp))
                        // The mismatch error appears only once something is typed and differs from
                        // the password, so an untouched empty field is not flagged.
                        OutlinedTextField(
                            value = confirmation,
                            onValueChange = { confirmation = it },
                            label = { Text(strings.inviteConfirmPassword) },
                            singleLine = true,
                            enabled = !state.pending,
                            isError = confirmation.isNotEmpty() && confirmation != password,
                            supportingText = {
                                if (confirmation.isNotEmpty() && confirmation != password) {
                                    Text(strings.invitePasswordMismatch, fontSize = 11.sp)
                                }
                            },
                            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Errors from a submit attempt are shown above the button, and the form stays
                    // editable.
                    state.error?.let {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            inviteErrorText(it, strings),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // Disabled while a submit is pending or the local checks fail. While pending,
                    // the label switches to the joining text ahead of the mode-specific wording.
                    Button(
                        onClick = { onSubmit(password, name, email) },
                        enabled = !state.pending && canSubmit,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            when {
                                state.pending -> strings.joining
                                hasAccount -> strings.inviteSignInAndAccept
                                else -> strings.inviteAccept
                            }
                        )
                    }
                    // Cancel is disabled during a pending submit, so the screen cannot be
                    // dismissed mid-request from here.
                    TextButton(onClick = onCancel, enabled = !state.pending) { Text(strings.notNow) }
                }
            }
        }
    }
}
