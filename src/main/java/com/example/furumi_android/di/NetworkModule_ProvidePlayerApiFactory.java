/*
 * Supplies PlayerApi the same way AuthApi is supplied: an OkHttpClient and a Moshi from their
 * providers go to NetworkModule.INSTANCE.providePlayerApi, and a null result is rejected with an
 * exception.
 */
package com.example.furumi_android.di;

import com.example.furumi_android.data.remote.api.PlayerApi;
import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvidePlayerApiFactory implements Factory<PlayerApi> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Moshi> moshiProvider;

  private NetworkModule_ProvidePlayerApiFactory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Moshi> moshiProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public PlayerApi get() {
    // Each call fetches both inputs again. No PlayerApi is kept between calls by this class.
    return providePlayerApi(okHttpClientProvider.get(), moshiProvider.get());
  }

  public static NetworkModule_ProvidePlayerApiFactory create(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Moshi> moshiProvider) {
    return new NetworkModule_ProvidePlayerApiFactory(okHttpClientProvider, moshiProvider);
  }

  /**
   * Static entry point for callers that already hold a client and Moshi, bypassing the providers.
   */
  public static PlayerApi providePlayerApi(OkHttpClient okHttpClient, Moshi moshi) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.providePlayerApi(okHttpClient, moshi));
  }
}
