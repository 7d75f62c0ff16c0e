/*
 * Immutable login screen state: form fields, progress and its method, error, authentication result
 * and an external auth URL.
 */
package com.example.furumi_android.ui.login

data class LoginUiState(
    val serverUrl: String = "",
    val login: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val loadingAction: LoginLoadingAction? = null,
    val error: String? = null,
    val isAuthenticated: Boolean = false,
    val externalAuthUrl: String? = null,
)
