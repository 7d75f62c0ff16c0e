/*
 * Supplies the AuthApi by passing an OkHttpClient and a Moshi instance from their providers to
 * NetworkModule.INSTANCE.provideAuthApi, and rejects a null result.
 */
package com.example.furumi_android.di;

import com.example.furumi_android.data.remote.api.AuthApi;
import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideAuthApiFactory implements Factory<AuthApi> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Moshi> moshiProvider;

  private NetworkModule_ProvideAuthApiFactory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Moshi> moshiProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public AuthApi get() {
    // Both providers are read on every call, so each get() asks the module to build an AuthApi
    // from the client and Moshi current at that moment.
    return provideAuthApi(okHttpClientProvider.get(), moshiProvider.get());
  }

  public static NetworkModule_ProvideAuthApiFactory create(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Moshi> moshiProvider) {
    // create only stores the providers. Nothing is fetched until get() runs.
    return new NetworkModule_ProvideAuthApiFactory(okHttpClientProvider, moshiProvider);
  }

  public static AuthApi provideAuthApi(OkHttpClient okHttpClient, Moshi moshi) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthApi(okHttpClient, moshi));
  }
}
