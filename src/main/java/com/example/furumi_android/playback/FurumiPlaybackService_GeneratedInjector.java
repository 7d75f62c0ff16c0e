/*
 * Declares the hook that fills a FurumiPlaybackService's injected fields.
 */
package com.example.furumi_android.playback;

public interface FurumiPlaybackService_GeneratedInjector {
  void injectFurumiPlaybackService(FurumiPlaybackService furumiPlaybackService);
}
