package com.lorvabex.zero27apps.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvabex.zero27apps.R
import com.lorvabex.zero27apps.ui.theme.LocalIsDark
import com.lorvabex.zero27apps.ui.theme.LocalPalette

/**
 * The 027Apps "heart" glyph as a template Icon, so it recolours with the theme.
 *
 * [tint] defaults to the active palette's brand accent; an explicit tint (e.g. a
 * semantic value colour) overrides it.
 */
@Composable
fun BrandMark(size: Dp = 24.dp, tint: Color = LocalPalette.current.brand) {
    Icon(
        painter = painterResource(R.drawable.ic_brand_heart),
        contentDescription = "027Apps",
        modifier = Modifier.size(size),
        tint = tint,
    )
}

/**
 * The heart on a soft brand-tinted rounded tile (corner radius size/3.2, brand
 * colour at 14% alpha).
 */
@Composable
fun BrandTile(size: Dp = 56.dp) {
    // The palette is read once so the 14% alpha background and the glyph tint come from the same
    // brand colour.
    val palette = LocalPalette.current
    Box(
        modifier = Modifier.size(size).background(palette.brand.copy(alpha = 0.14f), RoundedCornerShape(size / 3.2f)),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph fills 58% of the tile and the corner radius is size/3.2, so the default 56dp
        // tile holds a mark of about 32.5dp with 17.5dp corners.
        BrandMark(size = size * 0.58f, tint = palette.brand)
    }
}

/**
 * Wordmark image, picking the light- or dark-background variant to match the
 * current theme.
 */
@Composable
fun BrandWordmark(height: Dp = 28.dp) {
    val isDark = LocalIsDark.current
    // The width cap scales with height: the default 28dp height allows at most 120.4dp of width.
    Image(
        painter = painterResource(if (isDark) R.drawable.wordmark_dark else R.drawable.wordmark_light),
        contentDescription = "027Apps",
        // Width capped relative to the height.
        modifier = Modifier.height(height).widthIn(max = height * 4.3f),
    )
}

/** Compact lockup — icon + bold name, with an optional subtitle — for nav bars / cards. */
@Composable
fun BrandLockup(name: String = "027Apps", subtitle: String? = null) {
    val p = LocalPalette.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // No tint is passed, so the mark takes the palette's brand accent.
        BrandMark(22.dp)
        Spacer(Modifier.size(8.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(name, color = p.foreground, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // A null subtitle adds no second Text, but an empty string still adds one.
            subtitle?.let { Text(it, color = p.mutedForeground, fontSize = 11.sp) }
        }
    }
}
