/*
 * Supplies the OkHttpClient by handing an AccessTokenInterceptor and an AuthAuthenticator from
 * their providers to NetworkModule.INSTANCE.provideOkHttpClient, and rejects a null result.
 * OkHttpClient is an input to the AuthApi, PlayerApi and playback factories in this document, so
 * this factory sits beneath all of them.
 */
package com.example.furumi_android.di;

import com.example.furumi_android.data.remote.AccessTokenInterceptor;
import com.example.furumi_android.data.remote.AuthAuthenticator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<AccessTokenInterceptor> accessTokenInterceptorProvider;

  private final Provider<AuthAuthenticator> authAuthenticatorProvider;

  private NetworkModule_ProvideOkHttpClientFactory(
      Provider<AccessTokenInterceptor> accessTokenInterceptorProvider,
      Provider<AuthAuthenticator> authAuthenticatorProvider) {
    this.accessTokenInterceptorProvider = accessTokenInterceptorProvider;
    this.authAuthenticatorProvider = authAuthenticatorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Getting the authenticator here does not touch AuthApi, because the authenticator factory
    // only wraps the AuthApi provider lazily. That is what lets this client be built before any
    // AuthApi exists.
    return provideOkHttpClient(accessTokenInterceptorProvider.get(), authAuthenticatorProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(
      Provider<AccessTokenInterceptor> accessTokenInterceptorProvider,
      Provider<AuthAuthenticator> authAuthenticatorProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(accessTokenInterceptorProvider, authAuthenticatorProvider);
  }

  public static OkHttpClient provideOkHttpClient(
      AccessTokenInterceptor accessTokenInterceptor, AuthAuthenticator authAuthenticator) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(accessTokenInterceptor, authAuthenticator));
  }
}
