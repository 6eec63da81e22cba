/*
 * Shows a scrollable launcher of modules as two-column tiles and preloads their icons.
 * ModulesScreen takes the module list, an icon URL lookup and an optional bearer token. It first
 * enqueues a Coil request for every icon the lookup returns, then lays out a heading and either an
 * empty-state message or rows of ModuleTile. Each tile gets the same URL and token and builds its
 * own authenticated request. While the icon loads, when it fails or when there is no URL, the tile
 * shows a letter instead; a click reports the module key through onOpen.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.lorvabex.zero27apps.data.ModuleDto
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.theme.LocalPalette
import com.lorvabex.zero27apps.ui.theme.moduleAccent

/**
 * The module launcher: a two-column grid of the given modules.
 * Each card shows icon, name and version; clicking a card opens the module.
 */
@Composable
fun ModulesScreen(
    modules: List<ModuleDto>,
    onOpen: (String) -> Unit,
    iconUrl: (moduleKey: String) -> String? = { null },
    token: String? = null
) {
    val palette = LocalPalette.current
    val s = LocalStrings.current
    // Warm the Coil image cache for the module icons so they are already
    // cached when the tiles compose.
    val context = LocalContext.current
    // The effect restarts only when the list size or the token changes. A list whose contents
    // change but whose length stays the same does not trigger a new preload.
    androidx.compose.runtime.LaunchedEffect(modules.size, token) {
        val loader = coil.Coil.imageLoader(context)
        modules.forEach { m ->
            val url = iconUrl(m.key) ?: return@forEach
            val req = coil.request.ImageRequest.Builder(context).data(url).apply {
                // With a null token, no Authorization header is added and the request goes out
                // unauthenticated.
                if (token != null) addHeader("Authorization", "Bearer $token")
            }.build()
            // enqueue only schedules the load and does not wait for it, so the effect finishes
            // without waiting for the icons.
            loader.enqueue(req)
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(s.modules, color = palette.foreground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(s.onlyActive, color = palette.mutedForeground, fontSize = 13.sp)
        // An empty list shows only the heading, the subtitle and this message, with no rows.
        if (modules.isEmpty()) {
            Text(s.noModulesLauncher, color = palette.mutedForeground, fontSize = 13.sp)
        } else {
            // Eager two-column rows; a lone last tile is padded with a spacer
            // so it keeps half the width.
            modules.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    pair.forEach { m ->
                        ModuleTile(
                            dto = m,
                            iconUrl = iconUrl(m.key),
                            token = token,
                            modifier = Modifier.weight(1f),
                            onClick = { onOpen(m.key) }
                        )
                    }
                    // For example, five modules give chunks of 2, 2 and 1. The last row gets this
                    // spacer as a second weighted child, so its single tile stays at half width.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Lays out one card with an icon box, the module name and the version. The caller passes a
 * weighted modifier so that tiles in a row share the width equally.
 */
@Composable
private fun ModuleTile(
    dto: ModuleDto,
    iconUrl: String? = null,
    token: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    val palette = LocalPalette.current
    // clickable comes before padding in the modifier chain, so the whole card, including its
    // padding, responds to clicks.
    Column(
        modifier
            .clickable(onClick = onClick)
            .background(palette.surface, RoundedCornerShape(18.dp))
            .border(1.dp, palette.border, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        val context = LocalContext.current
        val accent = moduleAccent(dto.branding.color)
        Box(
            Modifier
                .size(52.dp)
                .background(accent.copy(alpha = 0.14f), RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Keys starting with "owe" always show a euro sign. Any other key shows the first
            // character of the name in upper case, and an empty name yields an empty string.
            val initial = if (dto.key.startsWith("owe")) "€"
            else dto.name.take(1).uppercase()
            if (iconUrl == null) {
                Text(initial, color = accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            } else {
                // The letter serves as both the loading and the error placeholder. The tint
                // recolours the loaded image with the accent, whatever its own colours are.
                SubcomposeAsyncImage(
                    model = coil.request.ImageRequest.Builder(context).data(iconUrl).apply {
                        if (token != null) addHeader("Authorization", "Bearer $token")
                    }.build(),
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    loading = { Text(initial, color = accent, fontSize = 22.sp, fontWeight = FontWeight.Bold) },
                    error = { Text(initial, color = accent, fontSize = 22.sp, fontWeight = FontWeight.Bold) },
                    colorFilter = ColorFilter.tint(accent)
                )
            }
        }
        Text(dto.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The version is shown with a "v" prefix, so a version of 1.2 appears as "v1.2".
        Text("v${dto.version}", color = palette.mutedForeground, fontSize = 12.sp)
    }
}
