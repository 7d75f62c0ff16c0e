/*
 * Builds the AccessTokenInterceptor by taking a session storage, the auth endpoints and client
 * info from their providers on each get() and passing them to NetworkModule.INSTANCE. The static
 * provideAccessTokenInterceptor lets a caller that already holds the three values skip the
 * providers. Nothing is cached here, so every get() returns whatever the module method yields for
 * a fresh set of arguments.
 */
package com.example.furumi_android.di;

import com.example.furumi_android.data.local.AuthSessionStorage;
import com.example.furumi_android.data.remote.AccessTokenInterceptor;
import com.example.furumi_android.data.remote.AppClientInfo;
import com.example.furumi_android.data.remote.AuthEndpoints;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class NetworkModule_ProvideAccessTokenInterceptorFactory implements Factory<AccessTokenInterceptor> {
  private final Provider<AuthSessionStorage> sessionStorageProvider;

  private final Provider<AuthEndpoints> authEndpointsProvider;

  private final Provider<AppClientInfo> appClientInfoProvider;

  private NetworkModule_ProvideAccessTokenInterceptorFactory(
      Provider<AuthSessionStorage> sessionStorageProvider,
      Provider<AuthEndpoints> authEndpointsProvider,
      Provider<AppClientInfo> appClientInfoProvider) {
    this.sessionStorageProvider = sessionStorageProvider;
    this.authEndpointsProvider = authEndpointsProvider;
    this.appClientInfoProvider = appClientInfoProvider;
  }

  @Override
  public AccessTokenInterceptor get() {
    // Nothing is memoised here. Each call asks all three providers again, in argument order, and
    // calls the module method anew.
    return provideAccessTokenInterceptor(sessionStorageProvider.get(), authEndpointsProvider.get(), appClientInfoProvider.get());
  }

  public static NetworkModule_ProvideAccessTokenInterceptorFactory create(
      Provider<AuthSessionStorage> sessionStorageProvider,
      Provider<AuthEndpoints> authEndpointsProvider,
      Provider<AppClientInfo> appClientInfoProvider) {
    return new NetworkModule_ProvideAccessTokenInterceptorFactory(sessionStorageProvider, authEndpointsProvider, appClientInfoProvider);
  }

  public static AccessTokenInterceptor provideAccessTokenInterceptor(
      AuthSessionStorage sessionStorage, AuthEndpoints authEndpoints, AppClientInfo appClientInfo) {
    // checkNotNullFromProvides throws if the module method returns null, so no null interceptor
    // reaches any consumer.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAccessTokenInterceptor(sessionStorage, authEndpoints, appClientInfo));
  }
}
