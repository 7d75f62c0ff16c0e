/*
 * Builds PlaybackController through its constructor, with a Context and an OkHttpClient taken from
 * their providers.
 */
package com.example.furumi_android.playback;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class PlaybackController_Factory implements Factory<PlaybackController> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private PlaybackController_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.contextProvider = contextProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public PlaybackController get() {
    // Unlike the module-backed factories, there is no null check here, because a constructor call
    // cannot return null.
    return newInstance(contextProvider.get(), okHttpClientProvider.get());
  }

  public static PlaybackController_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new PlaybackController_Factory(contextProvider, okHttpClientProvider);
  }

  /**
   * Static path for callers that already have both arguments. Each call constructs a new
   * controller.
   */
  public static PlaybackController newInstance(Context context, OkHttpClient okHttpClient) {
    return new PlaybackController(context, okHttpClient);
  }
}
