/*
 * Tells which sign-in method, password or SSO, is in progress.
 */
package com.example.furumi_android.ui.login

enum class LoginLoadingAction {
    Password,
    Sso,
}
