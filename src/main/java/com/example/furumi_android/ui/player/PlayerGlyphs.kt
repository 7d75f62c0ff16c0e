/*
 * Draws the player's icons as paths and shapes on a Canvas. Each is scaled by fractions of
 * whatever size the caller's modifier sets, so one definition fits any size. Glyphs that act as
 * controls carry a content description for screen readers; the wave and collapse glyphs have none.
 * PillAction and SectionTitle take the theme's colours and type styles.
 */
package com.example.furumi_android.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.furumi_android.ui.theme.FurumiLine
import com.example.furumi_android.ui.theme.FurumiNeonPink
import com.example.furumi_android.ui.theme.FurumiTextMuted

// Small vector glyphs drawn on a Canvas, plus the pill button and section heading shared by the
// player screens.

@Composable
fun HeartGlyph(
    liked: Boolean,
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
) {
    // The description states the current state, Liked or Like.
    Canvas(modifier.semantics { contentDescription = if (liked) "Liked" else "Like" }) {
        val w = size.width
        val h = size.height
        // The shape is mirrored about x = 0.5. It runs from the bottom tip up the left side, over
        // the left lobe to the notch at (0.5, 0.3), over the right lobe and back down. On a 24 by
        // 24 canvas the tip sits at (12, 20.64).
        val path = Path().apply {
            moveTo(w * 0.5f, h * 0.86f)
            cubicTo(w * 0.16f, h * 0.62f, w * 0.04f, h * 0.44f, w * 0.1f, h * 0.27f)
            cubicTo(w * 0.18f, h * 0.07f, w * 0.44f, h * 0.08f, w * 0.5f, h * 0.3f)
            cubicTo(w * 0.56f, h * 0.08f, w * 0.82f, h * 0.07f, w * 0.9f, h * 0.27f)
            cubicTo(w * 0.96f, h * 0.44f, w * 0.84f, h * 0.62f, w * 0.5f, h * 0.86f)
            close()
        }
        // Liked fills the heart with the accent pink. Unliked strokes only the outline in the
        // muted text colour, 1.6 dp wide converted to pixels. Alpha applies to both.
        if (liked) {
            drawPath(path, FurumiNeonPink, alpha = alpha)
        } else {
            drawPath(
                path,
                FurumiTextMuted,
                alpha = alpha,
                style = Stroke(width = 1.6.dp.toPx(), join = StrokeJoin.Round),
            )
        }
    }
}

@Composable
fun MoreDotsGlyph(modifier: Modifier = Modifier) {
    Canvas(modifier.semantics { contentDescription = "More" }) {
        // Three dots sit at a quarter, half and three quarters of the width, centred vertically,
        // with radius 8% of the shorter side. A 24 by 24 canvas gives centres at x 6, 12 and 18
        // with radius 1.92.
        val radius = size.minDimension * 0.08f
        val y = size.height / 2f
        listOf(0.25f, 0.5f, 0.75f).forEach { x ->
            drawCircle(FurumiTextMuted, radius = radius, center = Offset(size.width * x, y))
        }
    }
}

@Composable
fun AudioWaveGlyph(
    modifier: Modifier = Modifier,
    tint: Color,
) {
    Canvas(modifier) {
        val heights = listOf(0.45f, 0.9f, 0.6f, 0.8f)
        // The width splits into eight equal slots: each bar takes one slot, and each bar starts
        // half a slot into its pair. A 16-wide canvas gives 2-wide bars at x 1, 5, 9 and 13.
        val barWidth = size.width / (heights.size * 2f)
        heights.forEachIndexed { index, fraction ->
            val barHeight = size.height * fraction
            // Bars stand on the bottom edge, so each top is the height minus the bar height. A
            // corner radius of half the bar width rounds both ends.
            drawRoundRect(
                color = tint,
                topLeft = Offset(barWidth * (index * 2f + 0.5f), size.height - barHeight),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
        }
    }
}

@Composable
fun BackGlyph(
    modifier: Modifier = Modifier,
    color: Color,
) {
    Canvas(modifier.semantics { contentDescription = "Back" }) {
        // An open two-segment chevron pointing left, stroked with round caps and joins rather than
        // filled.
        val path = Path().apply {
            moveTo(size.width * 0.62f, size.height * 0.2f)
            lineTo(size.width * 0.32f, size.height * 0.5f)
            lineTo(size.width * 0.62f, size.height * 0.8f)
        }
        drawPath(
            path,
            color,
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

// A downward chevron, used to collapse the full player.
@Composable
fun CollapseGlyph(
    modifier: Modifier = Modifier,
    color: Color,
) {
    Canvas(modifier) {
        val path = Path().apply {
            moveTo(size.width * 0.2f, size.height * 0.38f)
            lineTo(size.width * 0.5f, size.height * 0.66f)
            lineTo(size.width * 0.8f, size.height * 0.38f)
        }
        drawPath(
            path,
            color,
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

// A triangle while paused, two bars while playing; the description names the action a tap takes.
@Composable
fun PlayPauseGlyph(
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
    color: Color,
) {
    Canvas(modifier.semantics { contentDescription = if (isPlaying) "Pause" else "Play" }) {
        val w = size.width
        val h = size.height
        if (isPlaying) {
            // Two bars, 18% wide and 60% tall, start at 26% and 56% of the width, leaving a 12%
            // gap. On a 40-wide canvas they start at x 10.4 and 22.4.
            val barWidth = w * 0.18f
            drawRect(color, topLeft = Offset(w * 0.26f, h * 0.2f), size = Size(barWidth, h * 0.6f))
            drawRect(color, topLeft = Offset(w * 0.56f, h * 0.2f), size = Size(barWidth, h * 0.6f))
        } else {
            val path = Path().apply {
                moveTo(w * 0.3f, h * 0.18f)
                lineTo(w * 0.82f, h * 0.5f)
                lineTo(w * 0.3f, h * 0.82f)
                close()
            }
            drawPath(path, color)
        }
    }
}

@Composable
fun PreviousGlyph(
    modifier: Modifier = Modifier,
    color: Color,
) {
    Canvas(modifier.semantics { contentDescription = "Previous" }) {
        val w = size.width
        val h = size.height
        // The bar sits on the left, and the triangle points left toward it, its tip at 0.34, just
        // past the bar's right edge at 0.32.
        drawRect(color, topLeft = Offset(w * 0.22f, h * 0.24f), size = Size(w * 0.1f, h * 0.52f))
        val path = Path().apply {
            moveTo(w * 0.78f, h * 0.24f)
            lineTo(w * 0.34f, h * 0.5f)
            lineTo(w * 0.78f, h * 0.76f)
            close()
        }
        drawPath(path, color)
    }
}

@Composable
fun NextGlyph(
    modifier: Modifier = Modifier,
    color: Color,
) {
    Canvas(modifier.semantics { contentDescription = "Next" }) {
        val w = size.width
        val h = size.height
        // Mirror of the previous glyph: the bar spans 0.68 to 0.78, and the triangle tip stops at
        // 0.66, just before it.
        drawRect(color, topLeft = Offset(w * 0.68f, h * 0.24f), size = Size(w * 0.1f, h * 0.52f))
        val path = Path().apply {
            moveTo(w * 0.22f, h * 0.24f)
            lineTo(w * 0.66f, h * 0.5f)
            lineTo(w * 0.22f, h * 0.76f)
            close()
        }
        drawPath(path, color)
    }
}

// Primary pills are filled with the accent colour; secondary ones are outlined.
@Composable
fun PillAction(
    label: String,
    isPrimary: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clipping to CircleShape before the background and border gives fully rounded ends at the
    // fixed 44 dp height. A primary pill's border matches its fill, so both kinds have the same
    // outer size. Role.Button makes accessibility services announce it as a button.
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(CircleShape)
            .background(if (isPrimary) FurumiNeonPink else Color.Transparent)
            .border(1.dp, if (isPrimary) FurumiNeonPink else FurumiLine, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // White on the pink fill, the theme's onBackground on the outline; a long label stays on
        // one line and ends in an ellipsis.
        Text(
            text = label,
            color = if (isPrimary) Color.White else MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun SectionTitle(title: String) {
    Text(
        text = title,
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.titleMedium,
    )
}
