/*
 * Wires the app's object graph by hand and serves it to the activity and the playback service. The
 * constructor only links providers together and builds nothing until something calls get(). So the
 * first authRepository() call builds Moshi, the session storage, the HTTP client and the auth API
 * along the way. Singletons sit behind DoubleCheck, while the image loader and view models are
 * rebuilt on each request. The auth API is bound through a delegate so that the client and its
 * authenticator can depend on each other.
 */
package com.example.furumi_android.di;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.example.furumi_android.data.local.AuthSessionStorage;
import com.example.furumi_android.data.local.ConnectedDeviceStorage;
import com.example.furumi_android.data.remote.AccessTokenInterceptor;
import com.example.furumi_android.data.remote.AppClientInfo;
import com.example.furumi_android.data.remote.AuthApiErrorParser;
import com.example.furumi_android.data.remote.AuthAuthenticator;
import com.example.furumi_android.data.remote.AuthEndpoints;
import com.example.furumi_android.data.remote.PlayerEndpoints;
import com.example.furumi_android.data.remote.api.AuthApi;
import com.example.furumi_android.data.remote.api.PlayerApi;
import com.example.furumi_android.data.repository.AuthDeviceInfo;
import com.example.furumi_android.data.repository.AuthRepositoryImpl;
import com.example.furumi_android.data.repository.MediaImageLoader;
import com.example.furumi_android.data.repository.PlayerRepositoryImpl;
import com.example.furumi_android.domain.repository.AuthRepository;
import com.example.furumi_android.domain.repository.PlayerRepository;
import com.example.furumi_android.playback.FurumiPlaybackService;
import com.example.furumi_android.playback.FurumiPlaybackService_GeneratedInjector;
import com.example.furumi_android.playback.FurumiPlaybackService_MembersInjector;
import com.example.furumi_android.playback.PlaybackController;
import com.example.furumi_android.playback.PlaybackController_Factory;
import com.example.furumi_android.ui.login.LoginViewModel;
import com.example.furumi_android.ui.login.LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.example.furumi_android.ui.player.PlayerViewModel_Factory;
import com.example.furumi_android.ui.player.PlayerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.example.furumi_android.ui.profile.ProfileViewModel;
import com.example.furumi_android.ui.profile.ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.squareup.moshi.Moshi;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The singleton component, written in the shape Dagger would generate it: every @Singleton
 * binding is created once through its factory behind DoubleCheck, and the view models are looked
 * up by the class names that their Hilt modules key them with.
 */
public final class FurumiComponent implements FurumiPlaybackService_GeneratedInjector {
  private final Provider<Context> contextProvider;

  private final Provider<Moshi> moshiProvider;

  private final Provider<AuthSessionStorage> authSessionStorageProvider;

  private final Provider<AuthEndpoints> authEndpointsProvider;

  private final Provider<AppClientInfo> appClientInfoProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<AuthApi> authApiProvider;

  private final Provider<PlayerApi> playerApiProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<PlayerRepository> playerRepositoryProvider;

  private final Provider<MediaImageLoader> mediaImageLoaderProvider;

  private final Provider<PlaybackController> playbackControllerProvider;

  /**
   * Filled once in the constructor and only read afterwards. Keys are the bound view models' class
   * names, and each value builds a new instance per get().
   */
  private final Map<String, Provider<? extends ViewModel>> viewModelProviders = new HashMap<>();

  public FurumiComponent(Context applicationContext) {
    // Always returns this application context, which the storages and the playback controller
    // receive.
    this.contextProvider = InstanceFactory.create(applicationContext);
    this.moshiProvider = DoubleCheck.provider(StorageModule_ProvideMoshiFactory.create());
    this.authSessionStorageProvider = DoubleCheck.provider(StorageModule_ProvideAuthSessionStorageFactory.create(contextProvider, moshiProvider));
    // Built eagerly here, unlike the DoubleCheck providers, and shared by the interceptor, the
    // authenticator and both repositories.
    this.authEndpointsProvider = InstanceFactory.create(new AuthEndpoints());
    this.appClientInfoProvider = InstanceFactory.create(new AppClientInfo());
    Provider<AccessTokenInterceptor> accessTokenInterceptorProvider = DoubleCheck.provider(NetworkModule_ProvideAccessTokenInterceptorFactory.create(authSessionStorageProvider, authEndpointsProvider, appClientInfoProvider));
    // The authenticator needs AuthApi, which needs the client, which needs the authenticator: the
    // delegate closes that cycle, and the authenticator only resolves it lazily.
    DelegateFactory<AuthApi> authApiDelegate = new DelegateFactory<>();
    Provider<AuthAuthenticator> authAuthenticatorProvider = DoubleCheck.provider(NetworkModule_ProvideAuthAuthenticatorFactory.create(authSessionStorageProvider, authEndpointsProvider, authApiDelegate));
    this.okHttpClientProvider = DoubleCheck.provider(NetworkModule_ProvideOkHttpClientFactory.create(accessTokenInterceptorProvider, authAuthenticatorProvider));
    // The delegate must receive its target before anything calls get() on it. The constructor
    // calls none, so setting it here, after the client provider exists, is enough.
    DelegateFactory.setDelegate(authApiDelegate, DoubleCheck.provider(NetworkModule_ProvideAuthApiFactory.create(okHttpClientProvider, moshiProvider)));
    // The delegate itself serves as the AuthApi provider, so the repository and the authenticator
    // reach the same DoubleCheck-held AuthApi.
    this.authApiProvider = authApiDelegate;
    this.playerApiProvider = DoubleCheck.provider(NetworkModule_ProvidePlayerApiFactory.create(okHttpClientProvider, moshiProvider));
    // One parser shared by both repositories.
    Provider<AuthApiErrorParser> errorParserProvider = DoubleCheck.provider(() -> new AuthApiErrorParser(moshiProvider.get()));
    Provider<ConnectedDeviceStorage> connectedDeviceStorageProvider = DoubleCheck.provider(() -> new ConnectedDeviceStorage(contextProvider.get()));
    // The device info is built inside the lambda, so only when the repository first is, and
    // DoubleCheck makes that happen once.
    this.authRepositoryProvider = DoubleCheck.provider(() -> new AuthRepositoryImpl(authApiProvider.get(), authSessionStorageProvider.get(), authEndpointsProvider.get(), errorParserProvider.get(), new AuthDeviceInfo()));
    this.playerRepositoryProvider = DoubleCheck.provider(() -> new PlayerRepositoryImpl(playerApiProvider.get(), authSessionStorageProvider.get(), connectedDeviceStorageProvider.get(), appClientInfoProvider.get(), new PlayerEndpoints(), errorParserProvider.get()));
    // This provider is not wrapped in DoubleCheck: every get() makes a new loader, all of them
    // over the one shared client.
    this.mediaImageLoaderProvider = () -> new MediaImageLoader(okHttpClientProvider.get());
    // One controller, shared by the player view model and the playback service injected below.
    this.playbackControllerProvider = DoubleCheck.provider(PlaybackController_Factory.create(contextProvider, okHttpClientProvider));
    // Each view model provider builds a new instance per call; the activity's ViewModelStore is
    // what keeps one alive afterwards.
    viewModelProviders.put(LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, () -> new LoginViewModel(authRepositoryProvider.get()));
    viewModelProviders.put(PlayerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, PlayerViewModel_Factory.create(authRepositoryProvider, playerRepositoryProvider, mediaImageLoaderProvider, playbackControllerProvider));
    // ProfileViewModel is built with no arguments.
    viewModelProviders.put(ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ProfileViewModel::new);
  }

  /**
   * The singleton repository; the activity asks it whether a session is already stored.
   */
  public AuthRepository authRepository() {
    return authRepositoryProvider.get();
  }

  /**
   * A new view model of the given class, or an IllegalArgumentException for a class that no Hilt
   * module binds.
   */
  public ViewModel viewModel(Class<?> modelClass) {
    // Matches against Class.getName(), so a key must equal the class's full binary name for the
    // lookup to succeed.
    Provider<? extends ViewModel> provider = viewModelProviders.get(modelClass.getName());
    if (provider == null) {
      throw new IllegalArgumentException("No view model bound for " + modelClass.getName());
    }
    // A fresh instance on every call, since the map holds providers, not view models.
    return provider.get();
  }

  @Override
  public void injectFurumiPlaybackService(FurumiPlaybackService furumiPlaybackService) {
    // Builds a members injector on each call and sets the service's fields to the singleton
    // controller and the shared client.
    FurumiPlaybackService_MembersInjector.create(playbackControllerProvider, okHttpClientProvider).injectMembers(furumiPlaybackService);
  }
}
