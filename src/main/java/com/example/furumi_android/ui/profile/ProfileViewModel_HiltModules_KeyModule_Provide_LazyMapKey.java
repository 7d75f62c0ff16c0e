/*
 * Records ProfileViewModel's fully qualified name as the lazy key name for the boolean entry, next
 * to a field typed as that class.
 */
package com.example.furumi_android.ui.profile;

public final class ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProfileViewModel keepFieldType;

  public static String lazyClassKeyName = "com.example.furumi_android.ui.profile.ProfileViewModel";
}
