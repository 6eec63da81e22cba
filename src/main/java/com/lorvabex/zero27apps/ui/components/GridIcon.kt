/*
 * Draws a 2x2 block of rounded squares in the given tint, sized from the canvas's smaller side.
 * The draw lambda is remembered keyed on tint, so it is rebuilt only when the colour changes.
 */
package com.lorvabex.zero27apps.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color

/**
 * Monochrome "grid / apps" glyph. Builds a 2x2 grid out of four rounded
 * rects filled with the given [tint].
 */
@Composable
fun GridIcon(tint: Color, modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier,
        onDraw = remember(tint) {
            {
                val gap = size.minDimension * 0.14f
                // Two cells plus one gap exactly fill the smaller side. At 24 px the gap is 3.36
                // and each cell is 10.32, so the second cell spans 13.68 to 24. On a non-square
                // canvas the grid stays in the top-left square.
                val cell = (size.minDimension - gap) / 2f
                val cornerRadius = CornerRadius(cell * 0.32f)
                for (row in 0..1) {
                    for (col in 0..1) {
                        drawRoundRect(
                            color = tint,
                            topLeft = Offset(col * (cell + gap), row * (cell + gap)),
                            size = Size(cell, cell),
                            cornerRadius = cornerRadius,
                        )
                    }
                }
            }
        },
    )
}
