package com.lorvabex.zero27apps.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.lorvabex.zero27apps.ui.MigrationError
import com.lorvabex.zero27apps.ui.MigrationState
import com.lorvabex.zero27apps.ui.components.AppSheet
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.theme.LocalPalette

/**
 * The sending side of a migration: the transfer link of [state] on [instance] as a QR code with
 * its countdown, until the new phone uses it. The window can't be captured while it shows; when it
 * leaves, [onClose] stops the migration.
 */
@Composable
fun MigrationSheet(state: MigrationState, instance: String, onGenerate: () -> Unit, onClose: () -> Unit) {
    val s = LocalStrings.current
    val p = LocalPalette.current
    SecureWindow(onClose)
    val left = countdown(state.expiresAt)
    AppSheet(
        onDismiss = onClose,
        title = s.migrationTitle,
        subtitle = s.migrationQrLead,
        cancelLabel = s.migrationClose,
        onCancel = onClose,
    ) {
        when {
            state.loading -> {
                CircularProgressIndicator(Modifier.size(24.dp))
                Text(s.migrationGenerating)
            }
            state.error != null -> {
                Text(
                    when (state.error) {
                        MigrationError.SIGNED_IN -> s.migrationSignedIn
                        MigrationError.NETWORK -> s.failureNetwork
                        else -> s.migrationCreateFailed
                    },
                    color = p.destructive,
                )
                TextButton(onClick = onGenerate) { Text(s.migrationGenerate) }
            }
            state.state == "used" -> Text(s.migrationUsed)
            state.state == "expired" || left == "0:00" -> {
                Text(s.migrationExpired)
                TextButton(onClick = onGenerate) { Text(s.migrationGenerate) }
            }
            state.token != null -> {
                QrCode(instance.trimEnd('/') + "/migrate/" + state.token, s.migrationQrDescription)
                Text(s.migrationQrCaption)
                left?.let { Text("${s.migrationExpiresIn} $it", color = p.mutedForeground, fontSize = 12.sp) }
                Text(s.migrationScreenSecure, color = p.mutedForeground, fontSize = 12.sp)
            }
        }
    }
}

/** The receiving side's scan: zxing's scanner reads a QR code and hands its text to [onScanned]. */
@Composable
fun rememberMigrationScan(onScanned: (String) -> Unit): () -> Unit {
    val s = LocalStrings.current
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result -> result.contents?.let(onScanned) }
    return { launcher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt(s.migrationScanLead)) }
}
