/*
 * Builds PlayerViewModel objects from four dependency providers. create stores the providers. Each
 * get call then takes one value from every provider and passes them on to newInstance, which calls
 * the PlayerViewModel constructor. Callers that already hold the four dependencies can call
 * newInstance directly and bypass the providers.
 */
package com.example.furumi_android.ui.player;

import com.example.furumi_android.data.repository.MediaImageLoader;
import com.example.furumi_android.domain.repository.AuthRepository;
import com.example.furumi_android.domain.repository.PlayerRepository;
import com.example.furumi_android.playback.PlaybackController;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class PlayerViewModel_Factory implements Factory<PlayerViewModel> {
  // Providers are kept instead of resolved values, so dependencies are fetched only when get runs,
  // once per call.
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<PlayerRepository> playerRepositoryProvider;

  private final Provider<MediaImageLoader> mediaImageLoaderProvider;

  private final Provider<PlaybackController> playbackControllerProvider;

  // The constructor is private, so instances come only from create, which passes the providers
  // through unchanged.
  private PlayerViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<PlayerRepository> playerRepositoryProvider,
      Provider<MediaImageLoader> mediaImageLoaderProvider,
      Provider<PlaybackController> playbackControllerProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.playerRepositoryProvider = playerRepositoryProvider;
    this.mediaImageLoaderProvider = mediaImageLoaderProvider;
    this.playbackControllerProvider = playbackControllerProvider;
  }

  @Override
  public PlayerViewModel get() {
    // Calls the providers in constructor order: auth, player, image loader, then playback
    // controller. Every call builds a separate PlayerViewModel.
    return newInstance(authRepositoryProvider.get(), playerRepositoryProvider.get(), mediaImageLoaderProvider.get(), playbackControllerProvider.get());
  }

  public static PlayerViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<PlayerRepository> playerRepositoryProvider,
      Provider<MediaImageLoader> mediaImageLoaderProvider,
      Provider<PlaybackController> playbackControllerProvider) {
    return new PlayerViewModel_Factory(authRepositoryProvider, playerRepositoryProvider, mediaImageLoaderProvider, playbackControllerProvider);
  }

  // Parameter order must match the PlayerViewModel constructor, because the arguments go straight
  // through.
  public static PlayerViewModel newInstance(AuthRepository authRepository,
      PlayerRepository playerRepository, MediaImageLoader mediaImageLoader,
      PlaybackController playbackController) {
    return new PlayerViewModel(authRepository, playerRepository, mediaImageLoader, playbackController);
  }
}
