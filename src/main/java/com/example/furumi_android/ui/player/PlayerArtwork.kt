/*
 * Draws rounded, bordered artwork tiles for the player screens. MediaArtwork puts a cropped bitmap
 * over a gradient picked from seedId, or shows an initial when there is no bitmap. AlbumArtwork
 * draws only a caller-supplied gradient with a fixed decorative circle and stroke. Neither keeps
 * any state.
 */
package com.example.furumi_android.ui.player

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The seedId gradient sits under both branches, so it shows behind the letter or through any
 * transparent pixels of the bitmap.
 */
@Composable
internal fun MediaArtwork(
    title: String,
    seedId: Long,
    bitmap: Bitmap?,
    modifier: Modifier,
    cornerRadius: Int,
) {
    // clip comes before background so the gradient and the child content stay inside the rounded
    // corners. The same cornerRadius shape is used for the border so its outline matches the clip.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius.dp))
            .background(Brush.linearGradient(artistArtworkColors(seedId)))
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(cornerRadius.dp)),
        contentAlignment = Alignment.Center
    ) {
        if (bitmap != null) {
            // Crop scales the bitmap to cover the whole box, so a non-square image loses its edges
            // rather than leaving empty bands.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = title + " image",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Placeholder: first letter of the title, or "#" when the title is empty
            Text(
                title.firstOrNull()?.uppercaseChar()?.toString() ?: "#",
                color = Color.White,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

@Composable
internal fun AlbumArtwork(
    colors: List<Color>,
    modifier: Modifier,
    cornerRadius: Int,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius.dp))
            .background(Brush.linearGradient(colors))
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(cornerRadius.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // Decorative circle and diagonal stroke over the gradient
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Sizes and positions are fractions of the canvas, so the pattern scales with the box.
            // For example, a 100x100 box gets a circle of radius 26 centred at (72, 24).
            drawCircle(
                color = Color.White.copy(alpha = 0.16f),
                radius = size.minDimension * 0.26f,
                center = Offset(size.width * 0.72f, size.height * 0.24f)
            )
            // On a 100x100 box the stroke runs from (10, 78) up to (92, 34), 5 wide with rounded
            // ends.
            drawLine(
                color = Color.White.copy(alpha = 0.18f),
                start = Offset(size.width * 0.10f, size.height * 0.78f),
                end = Offset(size.width * 0.92f, size.height * 0.34f),
                strokeWidth = size.minDimension * 0.05f,
                cap = StrokeCap.Round
            )
        }
    }
}
