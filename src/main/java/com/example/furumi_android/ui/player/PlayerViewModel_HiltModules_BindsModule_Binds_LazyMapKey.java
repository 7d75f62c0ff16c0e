/*
 * Records PlayerViewModel's fully qualified name as the lazy key name, next to a field typed as
 * that class.
 */
package com.example.furumi_android.ui.player;

public final class PlayerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PlayerViewModel keepFieldType;

  public static String lazyClassKeyName = "com.example.furumi_android.ui.player.PlayerViewModel";
}
