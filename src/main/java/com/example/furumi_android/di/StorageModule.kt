/*
 * Provides the singleton Moshi, and the session storage built from it and the application context.
 */
package com.example.furumi_android.di

import android.content.Context
import com.example.furumi_android.data.local.AuthSessionStorage
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object StorageModule {

    @Provides
    @Singleton
    fun provideAuthSessionStorage(@ApplicationContext context: Context, moshi: Moshi): AuthSessionStorage =
        AuthSessionStorage(context, moshi)

    @Provides
    @Singleton
    fun provideMoshi(): Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
}
