/*
 * Provides a button that draws an eye and calls a toggle callback, with colours, labels, the
 * masked flag and the callback all read from composition locals. The slash and the accessibility
 * label both follow LocalPrivacyMasked. A click only invokes the callback, so the drawing changes
 * only if the flag's provider reacts to it.
 */
package com.lorvabex.zero27apps.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorvabex.zero27apps.ui.i18n.LocalStrings
import com.lorvabex.zero27apps.ui.privacy.LocalPrivacyMasked
import com.lorvabex.zero27apps.ui.theme.LocalPalette

/**
 * Callback invoked by [PrivacyEye] to flip the privacy mask. Defaults to a
 * no-op when nothing is provided.
 */
val LocalTogglePrivacy: ProvidableCompositionLocal<() -> Unit> = compositionLocalOf<() -> Unit> { {} }

/**
 * Eye toggle button. Clicking it calls [LocalTogglePrivacy]; while amounts
 * are masked the eye is drawn with a slash.
 */
@Composable
fun PrivacyEye(modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    val strings = LocalStrings.current
    val masked = LocalPrivacyMasked.current
    // Without a provider this is the default no-op. The button still renders, but clicking changes
    // nothing.
    val toggle = LocalTogglePrivacy.current

    IconButton(
        onClick = toggle,
        modifier = modifier.semantics {
            // The label names the action a click performs: while masked it reads as showAmounts.
            contentDescription = if (masked) strings.showAmounts else strings.hideAmounts
        },
    ) {
        // Drawing keys on palette and masked. Any new value the lambda reads must be added to the
        // remember keys, or the drawing goes stale.
        Canvas(
            modifier = Modifier.size(22.dp),
            onDraw = remember(palette, masked) {
                {
                    val w = size.width
                    val h = size.height
                    val stroke = Stroke(width = size.minDimension * 0.08f)
                    // Almond outline (the eye shape).
                    drawArc(
                        color = palette.foreground,
                        startAngle = 200f, sweepAngle = 140f, useCenter = false,
                        topLeft = Offset(w * 0.02f, h * 0.33f), size = Size(w * 0.96f, h * 0.34f),
                        style = stroke,
                    )
                    // This arc and the one above trace one centred oval that is full width and 34%
                    // of the height. The upper arc runs 200° to 340° through the top, and the
                    // lower arc runs 20° to 160° through the bottom. That leaves 40° open at each
                    // side.
                    drawArc(
                        color = palette.foreground,
                        startAngle = 20f, sweepAngle = 140f, useCenter = false,
                        topLeft = Offset(w * 0.02f, h * 0.33f), size = Size(w * 0.96f, h * 0.34f),
                        style = stroke,
                    )
                    // Pupil.
                    drawCircle(
                        color = palette.foreground,
                        radius = size.minDimension * 0.13f,
                        center = Offset(w / 2f, h / 2f),
                    )
                    // Slash when masked.
                    if (masked) {
                        // The slash is drawn after the pupil so it sits on top. On the 22 dp
                        // canvas it is 1.98 dp thick, against 1.76 dp for the outline.
                        drawLine(
                            color = palette.destructive,
                            start = Offset(w * 0.14f, h * 0.82f),
                            end = Offset(w * 0.86f, h * 0.18f),
                            strokeWidth = size.minDimension * 0.09f,
                        )
                    }
                }
            },
        )
    }
}
