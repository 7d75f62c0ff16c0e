/*
 * Supplies the AuthAuthenticator from session storage, the auth endpoints and a deferred handle to
 * AuthApi, delegates construction to NetworkModule.INSTANCE and rejects a null result. The AuthApi
 * dependency is handled differently from the other two: its provider is wrapped in a Lazy instead
 * of being called up front.
 */
package com.example.furumi_android.di;

import com.example.furumi_android.data.local.AuthSessionStorage;
import com.example.furumi_android.data.remote.AuthAuthenticator;
import com.example.furumi_android.data.remote.AuthEndpoints;
import com.example.furumi_android.data.remote.api.AuthApi;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class NetworkModule_ProvideAuthAuthenticatorFactory implements Factory<AuthAuthenticator> {
  private final Provider<AuthSessionStorage> sessionStorageProvider;

  private final Provider<AuthEndpoints> authEndpointsProvider;

  /**
   * Held as a plain provider and only wrapped into a Lazy inside get(). It is not invoked while
   * the authenticator is being built.
   */
  private final Provider<AuthApi> authApiLazyProvider;

  private NetworkModule_ProvideAuthAuthenticatorFactory(
      Provider<AuthSessionStorage> sessionStorageProvider,
      Provider<AuthEndpoints> authEndpointsProvider, Provider<AuthApi> authApiLazyProvider) {
    this.sessionStorageProvider = sessionStorageProvider;
    this.authEndpointsProvider = authEndpointsProvider;
    this.authApiLazyProvider = authApiLazyProvider;
  }

  @Override
  public AuthAuthenticator get() {
    // DoubleCheck.lazy defers the AuthApi lookup until the authenticator first calls get() on the
    // Lazy, then reuses that value. This matters because AuthApi needs an OkHttpClient, and the
    // OkHttpClient needs this authenticator, so resolving AuthApi eagerly here would loop.
    return provideAuthAuthenticator(sessionStorageProvider.get(), authEndpointsProvider.get(), DoubleCheck.lazy(authApiLazyProvider));
  }

  public static NetworkModule_ProvideAuthAuthenticatorFactory create(
      Provider<AuthSessionStorage> sessionStorageProvider,
      Provider<AuthEndpoints> authEndpointsProvider, Provider<AuthApi> authApiLazyProvider) {
    return new NetworkModule_ProvideAuthAuthenticatorFactory(sessionStorageProvider, authEndpointsProvider, authApiLazyProvider);
  }

  public static AuthAuthenticator provideAuthAuthenticator(AuthSessionStorage sessionStorage,
      AuthEndpoints authEndpoints, Lazy<AuthApi> authApiLazy) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthAuthenticator(sessionStorage, authEndpoints, authApiLazy));
  }
}
