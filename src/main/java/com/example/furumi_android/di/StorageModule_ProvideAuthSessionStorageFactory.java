/*
 * Supplies AuthSessionStorage by passing a Context and a Moshi from their providers to
 * StorageModule.INSTANCE.provideAuthSessionStorage, throwing if it returns null. The resulting
 * storage is an input to the access-token interceptor and authenticator factories, so both are
 * built on whatever this produces.
 */
package com.example.furumi_android.di;

import android.content.Context;

import com.example.furumi_android.data.local.AuthSessionStorage;
import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class StorageModule_ProvideAuthSessionStorageFactory implements Factory<AuthSessionStorage> {
  private final Provider<Context> contextProvider;

  private final Provider<Moshi> moshiProvider;

  private StorageModule_ProvideAuthSessionStorageFactory(Provider<Context> contextProvider,
      Provider<Moshi> moshiProvider) {
    this.contextProvider = contextProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public AuthSessionStorage get() {
    // Context and Moshi are fetched on every call, and nothing is cached in this class.
    return provideAuthSessionStorage(contextProvider.get(), moshiProvider.get());
  }

  public static StorageModule_ProvideAuthSessionStorageFactory create(
      Provider<Context> contextProvider, Provider<Moshi> moshiProvider) {
    return new StorageModule_ProvideAuthSessionStorageFactory(contextProvider, moshiProvider);
  }

  public static AuthSessionStorage provideAuthSessionStorage(Context context, Moshi moshi) {
    return Preconditions.checkNotNullFromProvides(StorageModule.INSTANCE.provideAuthSessionStorage(context, moshi));
  }
}
