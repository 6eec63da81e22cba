package com.lorvabex.zero27apps.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvabex.zero27apps.ui.theme.LocalPalette

@Composable
private fun TodoHeader(
    title: String,
    onBack: () -> Unit,
    trailing: Pair<String, () -> Unit>?,
    onSettings: (() -> Unit)?,
) {
    val palette = LocalPalette.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("‹", color = palette.mutedForeground, fontSize = 26.sp, modifier = Modifier.clickable(onClick = onBack))
        // weight(1f) lets the title take all width left over, so the trailing and settings buttons
        // sit at the right edge even though the row arranges from the start.
        Text(title, color = palette.foreground, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 10.dp).weight(1f))
        // A null pair shows no button; otherwise the label and action become one accent-coloured
        // button.
        trailing?.let { (label, action) ->
            TextButton(onClick = action) {
                Text(label, color = palette.accent, fontSize = 12.sp)
            }
        }
        // The settings button shows only when onSettings is non-null and always comes after the
        // trailing button.
        onSettings?.let {
            TextButton(onClick = it) {
                Text("⚙", color = palette.mutedForeground, fontSize = 15.sp)
            }
        }
    }
}
