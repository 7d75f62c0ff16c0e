/*
 * Names the player's three tabs, each paired with its display label.
 */
package com.example.furumi_android.ui.player

internal enum class PlayerTab(val label: String) {
    Global("Global"),
    Search("Search"),
    Library("Library")
}
