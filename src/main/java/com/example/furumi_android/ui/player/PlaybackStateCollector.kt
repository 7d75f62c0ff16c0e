package com.example.furumi_android.ui.player

import com.example.furumi_android.playback.AudioPlaybackState
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackStateCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<AudioPlaybackState> {
    override suspend fun emit(value: AudioPlaybackState) {
        // Only playback changes. Every other field is kept from the current state.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            playback = value
        )
    }
}
