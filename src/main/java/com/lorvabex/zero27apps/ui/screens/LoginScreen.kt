/*
 * Renders a Jetpack Compose sign-in screen that keeps the email, password, password visibility and
 * instance-dialog flag in saveable local state. Sign-in, migration scan, update install and
 * instance changes are handed to the caller through callbacks; the forgot-password link instead
 * opens a browser intent itself. LoginScreen stacks a brand header, an optional notice, the form
 * card, the update status and the footer links, while the private field helper gives both inputs
 * one style. The caller drives the screen through LoginState: pending locks the inputs, the submit
 * paths and two footer links, and error shows a localized message under the password field.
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvabex.zero27apps.ui.InstancePickerDialog
import com.lorvabex.zero27apps.ui.LoginError
import com.lorvabex.zero27apps.ui.LoginNotice
import com.lorvabex.zero27apps.ui.LoginState
import com.lorvabex.zero27apps.ui.UpdateState
import com.lorvabex.zero27apps.ui.components.BrandTile
import com.lorvabex.zero27apps.ui.components.BrandWordmark
import com.lorvabex.zero27apps.ui.components.EyeIcon
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.theme.LocalPalette
import com.lorvabex.zero27apps.ui.theme.appGradient

// Branded sign-in screen. Error messages are mapped from i18n keys
// (no error detail is ever rendered raw).
@Composable
private fun loginErrorText(e: LoginError): String {
    // This is composable only because it reads LocalStrings.current. The when is used as a return
    // value and has no else branch, so a new LoginError value will not compile until it gets a
    // string here.
    val s = LocalStrings.current
    return when (e) {
        LoginError.WRONG_CREDENTIALS -> s.loginWrong
        LoginError.EMAIL_UNCONFIRMED -> s.loginUnconfirmed
        LoginError.GENERIC -> s.loginFailed
    }
}

/**
 * Maps each UpdateState to one status line. Only Available offers an action button, Failed is
 * tinted with the destructive color, and None emits nothing, so the slot takes no space at all.
 */
@Composable
private fun UpdateNotice(
    update: UpdateState,
    onInstall: () -> Unit,
) {
    val p = LocalPalette.current
    val s = LocalStrings.current
    when (update) {
        is UpdateState.Available ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(p.successSubtle, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The weight(1f) makes the text fill the width left beside the button, which keeps
                // the button at the row's end. A version of "1.4" reads "<updateAvailable> ·
                // v1.4".
                Text(
                    "${s.updateAvailable} · v${update.version}",
                    Modifier.weight(1f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Button(onClick = onInstall) { Text(s.updateInstall, fontSize = 12.sp) }
            }
        UpdateState.Checking -> Text(s.checking, fontSize = 12.sp, color = p.mutedForeground)
        UpdateState.UpToDate -> Text(s.upToDate, fontSize = 12.sp, color = p.mutedForeground)
        UpdateState.Downloading -> Text(s.updateDownloading, fontSize = 12.sp, color = p.mutedForeground)
        UpdateState.Installing -> Text(s.updateInstalling, fontSize = 12.sp, color = p.mutedForeground)
        UpdateState.Failed -> Text(s.updateFailed, fontSize = 12.sp, color = p.destructive)
        UpdateState.None -> Unit
    }
}

/**
 * Holds no login logic itself. It redraws from the state and update the caller passes in, and
 * reports every choice back through the lambdas.
 */
@Composable
fun LoginScreen(
    instance: String,
    knownInstances: List<String>,
    state: LoginState,
    update: UpdateState,
    notice: LoginNotice? = null,
    onLogin: (String, String) -> Unit,
    onScanMigration: () -> Unit,
    onRememberInstance: (String) -> String?,
    onChangeInstance: (String) -> Boolean,
    onForgetInstance: (String) -> Unit,
    onInstallUpdate: () -> Unit,
) {
    // rememberSaveable keeps the typed text and flags across configuration changes such as
    // rotation, so the form is not cleared.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var instanceDialog by rememberSaveable { mutableStateOf(false) }
    var showPassword by rememberSaveable { mutableStateOf(false) }
    val p = LocalPalette.current
    val s = LocalStrings.current
    val context = LocalContext.current
    // The two fields are checked differently. An email of three spaces is blank and blocks submit,
    // while a password of a single space is not empty and is allowed. Both the button and the
    // keyboard Done action read this flag.
    val canSubmit = email.isNotBlank() && password.isNotEmpty()

    if (instanceDialog) {
        // The dialog exists only while instanceDialog is true. Picking clears the flag before
        // onChangeInstance runs, and that call's Boolean becomes the onPick lambda's result as its
        // last expression. onRememberInstance and onForgetInstance are passed through unchanged,
        // so adding and removing instances are left to the caller.
        InstancePickerDialog(
            known = knownInstances,
            current = instance,
            onAdd = onRememberInstance,
            onPick = { url ->
                instanceDialog = false
                onChangeInstance(url)
            },
            onRemove = onForgetInstance,
            onDismiss = { instanceDialog = false },
        )
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(appGradient(p)),
    ) {
        // verticalScroll plus imePadding let the form stay reachable above the soft keyboard. The
        // inset sits outside the fixed 24/32 dp content padding, so the two add together.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandTile(68.dp)
            Spacer(Modifier.height(20.dp))
            BrandWordmark(height = 30.dp)
            Spacer(Modifier.height(10.dp))
            Text(
                "${s.version} 0.22.4 (2204)",
                fontSize = 11.sp,
                color = p.mutedForeground,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = instance.removePrefix("https://").removePrefix("http://"),
                fontSize = 12.sp,
                color = p.mutedForeground,
                modifier =
                    Modifier
                        .background(p.muted, RoundedCornerShape(999.dp))
                        .padding(horizontal = 12.dp, vertical = 5.dp),
            )
            Spacer(Modifier.height(28.dp))

            // Only a non-null notice adds the bordered banner and its 12 dp spacer. With no
            // notice, the card follows the instance chip directly.
            if (notice != null) {
                val noticeText =
                    when (notice) {
                        LoginNotice.SESSION_REVOKED -> s.sessionRevoked
                        LoginNotice.SESSION_UNREADABLE -> s.sessionUnreadable
                        LoginNotice.INVITATION_ACCEPTED -> s.loginInvitationAccepted
                    }
                // Only INVITATION_ACCEPTED uses the accent color; both session notices use the
                // theme's error color.
                val noticeAccent =
                    if (notice == LoginNotice.INVITATION_ACCEPTED) {
                        p.accent
                    } else {
                        MaterialTheme.colorScheme.error
                    }
                Text(
                    noticeText,
                    fontSize = 12.sp,
                    color = noticeAccent,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(p.surface, RoundedCornerShape(10.dp))
                            .border(1.dp, p.border, RoundedCornerShape(10.dp))
                            .padding(12.dp),
                )
                Spacer(Modifier.height(12.dp))
            }

            Column(
                Modifier
                    .fillMaxWidth()
                    .background(p.surface, RoundedCornerShape(20.dp))
                    .border(1.dp, p.border, RoundedCornerShape(20.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    s.welcome,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = p.foreground,
                )
                // Both fields are disabled while state.pending is true, so the submitted values
                // cannot change mid-request.
                field(
                    value = email,
                    onValueChange = { email = it },
                    label = s.email,
                    enabled = !state.pending,
                    keyboard =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                )
                // Secret is the inverse of showPassword, so the field starts masked. onDone
                // repeats the button's guard, so Done on the keyboard cannot send a blank form or
                // a second request while one is pending.
                field(
                    value = password,
                    onValueChange = { password = it },
                    label = s.password,
                    enabled = !state.pending,
                    secret = !showPassword,
                    keyboard =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                    actions =
                        KeyboardActions(
                            onDone = {
                                if (canSubmit && !state.pending) onLogin(email, password)
                            },
                        ),
                    trailing = {
                        // Reveal-password toggle. The label describes the ACTION,
                        // so TalkBack says "Hide password" while the field is visible.
                        // Only the VisualTransformation flips; the same
                        // OutlinedTextField is kept.
                        IconButton(
                            onClick = { showPassword = !showPassword },
                            modifier =
                                Modifier.semantics {
                                    contentDescription =
                                        if (showPassword) s.hidePassword else s.showPassword
                                },
                        ) {
                            EyeIcon(
                                visible = showPassword,
                                tint = p.mutedForeground,
                                modifier = Modifier.size(22.dp),
                            )
                        }
                    },
                )
                // Shown only while state.error is non-null, between the password field and the
                // button, so it appears next to the inputs that caused it.
                state.error?.let {
                    Text(loginErrorText(it), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
                Button(
                    // A blank field keeps the button disabled.
                    onClick = { onLogin(email, password) },
                    enabled = !state.pending && canSubmit,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // The button label switches to the signing-in text for exactly the time the
                    // button is disabled by pending.
                    Text(if (state.pending) s.signingIn else s.signIn)
                }
            }
            Spacer(Modifier.height(14.dp))
            UpdateNotice(update = update, onInstall = onInstallUpdate)
            // The forgot-password and migration links share the pending lock, but Change instance
            // below stays enabled at all times.
            TextButton(
                onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("${instance.trimEnd('/')}/forgot-password")),
                        )
                    }
                },
                enabled = !state.pending,
            ) { Text(s.forgotPassword, fontSize = 12.sp) }
            // Only forwards the tap; the scanning flow itself belongs to the caller.
            TextButton(
                onClick = onScanMigration,
                enabled = !state.pending,
            ) { Text(s.migrationFromOther, fontSize = 12.sp) }
            // Change instance.
            TextButton(onClick = { instanceDialog = true }) { Text(s.changeInstance) }
        }
    }
}

/**
 * Gives both inputs the same shape, colors and full width. singleLine makes the Enter key fire the
 * IME action (Next or Done) instead of inserting a newline. Focused and unfocused containers share
 * the background color, so focus is shown only by the accent border, label and cursor.
 */
@Composable
private fun field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    secret: Boolean = false,
    keyboard: KeyboardOptions,
    actions: KeyboardActions = KeyboardActions.Default,
    trailing: (@Composable () -> Unit)? = null,
) {
    val p = LocalPalette.current
    // When secret is false, VisualTransformation.None shows the text as typed. Only the
    // transformation changes, which keeps the same field, its text and its cursor.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = 13.sp) },
        singleLine = true,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = keyboard,
        keyboardActions = actions,
        trailingIcon = trailing,
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedBorderColor = p.accent,
                unfocusedBorderColor = p.border,
                focusedLabelColor = p.accent,
                focusedContainerColor = p.background,
                unfocusedContainerColor = p.background,
                cursorColor = p.accent,
            ),
    )
}
