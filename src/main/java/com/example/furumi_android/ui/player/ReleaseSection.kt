/*
 * Holds a list of release cards under one key and title.
 */
package com.example.furumi_android.ui.player

import com.example.furumi_android.domain.model.ReleaseCard

/**
 * As a data class, equality compares key, title and releases.
 */
internal data class ReleaseSection(
    val key: String,
    val title: String,
    val releases: List<ReleaseCard>,
)
