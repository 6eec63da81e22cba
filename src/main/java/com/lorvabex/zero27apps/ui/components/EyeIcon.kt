package com.lorvabex.zero27apps.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Monochrome eye glyph. `visible = true` draws an open almond with a pupil;
 * `visible = false` draws the same almond crossed by a diagonal stroke.
 * The colour is passed in by the caller; the stroke weight scales with the
 * canvas size.
 */
@Composable
internal fun EyeIcon(visible: Boolean, tint: Color, modifier: Modifier = Modifier) {
    // The draw lambda is cached and rebuilt only when visible or tint changes. Size is read inside
    // it at draw time, so a resize needs no new key.
    Canvas(
        modifier = modifier,
        onDraw = remember(visible, tint) {
            {
                val w = size.width
                val h = size.height

                // The stroke is 9% of the shorter side, so a 24px canvas gets about 2.16px.
                val strokeWidth = size.minDimension * 0.09f
                val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)

                val almond = Path().apply {
                    moveTo(w * 0.06f, h * 0.5f)
                    // Each quadratic reaches halfway toward its control point, so the almond spans
                    // 0.3h to 0.7h (0.25·0.5 + 0.5·0.1 + 0.25·0.5 = 0.3).
                    quadraticTo(w * 0.5f, h * 0.1f, w * 0.94f, h * 0.5f)
                    quadraticTo(w * 0.5f, h * 0.9f, w * 0.06f, h * 0.5f)
                    close()
                }
                drawPath(path = almond, color = tint, style = stroke)

                if (visible) {
                    drawCircle(
                        color = tint,
                        radius = h * 0.15f,
                        center = Offset(w / 2f, h / 2f),
                    )
                } else {
                    // The diagonal runs bottom-left to top-right at the outline's width, and it
                    // replaces the pupil rather than overlaying it.
                    drawLine(
                        color = tint,
                        start = Offset(w * 0.12f, h * 0.86f),
                        end = Offset(w * 0.88f, h * 0.14f),
                        strokeWidth = strokeWidth,
                        cap = StrokeCap.Round,
                    )
                }
            }
        },
    )
}
