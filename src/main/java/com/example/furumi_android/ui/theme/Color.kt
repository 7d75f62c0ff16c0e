/*
 * Named colors of the app palette; Theme.kt builds its color scheme from them, and player
 * composables also use some of them directly.
 */
package com.example.furumi_android.ui.theme

import androidx.compose.ui.graphics.Color

val FurumiBlack = Color(0xFF0A0A10)
val FurumiInk = Color(0xFF14141D)
val FurumiSurface = Color(0xFF1B1B27)
val FurumiSurfaceHigh = Color(0xFF282838)
val FurumiLine = Color(0xFF3A3A52)
val FurumiTextMuted = Color(0xFFA0A0B8)
val FurumiNeonPink = Color(0xFFFF2E88)
val FurumiNeonViolet = Color(0xFF8B5CF6)
val FurumiElectricCyan = Color(0xFF22D3EE)
val FurumiHotOrange = Color(0xFFFF7A1A)
