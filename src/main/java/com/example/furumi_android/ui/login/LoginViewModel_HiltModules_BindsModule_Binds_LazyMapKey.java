/*
 * Records LoginViewModel's fully qualified name as the lazy key name, next to a field typed as
 * that class.
 */
package com.example.furumi_android.ui.login;

public final class LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LoginViewModel keepFieldType;

  public static String lazyClassKeyName = "com.example.furumi_android.ui.login.LoginViewModel";
}
