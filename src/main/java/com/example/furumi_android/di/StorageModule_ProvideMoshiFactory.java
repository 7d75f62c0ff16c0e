/*
 * Supplies Moshi from StorageModule.INSTANCE.provideMoshi, which takes no inputs, so this factory
 * holds no providers.
 */
package com.example.furumi_android.di;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StorageModule_ProvideMoshiFactory implements Factory<Moshi> {
  @Override
  public Moshi get() {
    return provideMoshi();
  }

  public static StorageModule_ProvideMoshiFactory create() {
    // Returns one shared factory object, held in a nested class so it is only created when
    // create() is first called.
    return InstanceHolder.INSTANCE;
  }

  public static Moshi provideMoshi() {
    return Preconditions.checkNotNullFromProvides(StorageModule.INSTANCE.provideMoshi());
  }

  private static final class InstanceHolder {
    static final StorageModule_ProvideMoshiFactory INSTANCE = new StorageModule_ProvideMoshiFactory();
  }
}
