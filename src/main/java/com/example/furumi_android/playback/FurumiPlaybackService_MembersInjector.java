/*
 * Fills the playbackController and okHttpClient fields of an already constructed
 * FurumiPlaybackService by direct assignment, taking each value from its provider at injection
 * time.
 */
package com.example.furumi_android.playback;

import dagger.MembersInjector;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class FurumiPlaybackService_MembersInjector implements MembersInjector<FurumiPlaybackService> {
  private final Provider<PlaybackController> playbackControllerProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private FurumiPlaybackService_MembersInjector(
      Provider<PlaybackController> playbackControllerProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.playbackControllerProvider = playbackControllerProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public void injectMembers(FurumiPlaybackService instance) {
    // The controller is assigned before the client, and both are set before injectMembers returns.
    // The service must not use either field until injection has run.
    injectPlaybackController(instance, playbackControllerProvider.get());
    injectOkHttpClient(instance, okHttpClientProvider.get());
  }

  public static MembersInjector<FurumiPlaybackService> create(
      Provider<PlaybackController> playbackControllerProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new FurumiPlaybackService_MembersInjector(playbackControllerProvider, okHttpClientProvider);
  }

  public static void injectPlaybackController(FurumiPlaybackService instance,
      PlaybackController playbackController) {
    // This is a direct field write, so the field must be non-private and visible from this
    // package.
    instance.playbackController = playbackController;
  }

  public static void injectOkHttpClient(FurumiPlaybackService instance, OkHttpClient okHttpClient) {
    instance.okHttpClient = okHttpClient;
  }
}
