/*
 * Builds one fixed dark Material 3 color scheme from the palette constants and wraps content in a
 * MaterialTheme that uses it. Composables that read MaterialTheme.colorScheme get these colors,
 * and no light scheme is defined.
 */
package com.example.furumi_android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here keep the defaults of darkColorScheme.
 */
private val FurumiColorScheme = darkColorScheme(
    primary = FurumiNeonPink,
    onPrimary = Color.White,
    secondary = FurumiElectricCyan,
    onSecondary = FurumiBlack,
    background = FurumiBlack,
    onBackground = Color(0xFFF4F4FA),
    surface = FurumiSurface,
    onSurface = Color(0xFFF4F4FA),
    surfaceVariant = FurumiSurfaceHigh,
    onSurfaceVariant = FurumiTextMuted,
    outline = FurumiLine,
    error = Color(0xFFFF6B6B),
)

@Composable
fun FurumiTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = FurumiColorScheme, content = content)
}
