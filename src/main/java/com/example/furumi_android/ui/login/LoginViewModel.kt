/*
 * Holds the login screen's state in one StateFlow and changes it only by replacing it with
 * modified copies. Edits to the server URL, login and password fields remove carriage returns and
 * line feeds and clear any error. Password login checks its input locally before the repository
 * call runs in viewModelScope. SSO takes two steps: loginWithSSO publishes an authorization URL
 * for the UI to open, and handleDeepLink later hands the returned URI to the repository to finish.
 * Each launched call sets isLoading with a loadingAction first and resets both on success or
 * failure.
 */
package com.example.furumi_android.ui.login

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.furumi_android.domain.model.ServerConfig
import com.example.furumi_android.domain.repository.AuthRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Uses the saved server URL unless it is null or blank. isAuthenticated starts true when a session
     * already exists.
     */
    private val _uiState = MutableStateFlow(
        LoginUiState(
            serverUrl = authRepository.getSavedServerUrl()?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVER_URL,
            isAuthenticated = authRepository.getCurrentSession() != null
        )
    )
    /**
     * Read-only view for the UI; state changes only through the methods below.
     */
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun onServerUrlChange(url: String) {
        _uiState.value = _uiState.value.copy(
            serverUrl = url.replace("\r", "").replace("\n", ""),
            error = null
        )
    }

    fun onLoginChange(login: String) {
        _uiState.value = _uiState.value.copy(
            login = login.replace("\r", "").replace("\n", ""),
            error = null
        )
    }

    fun onPasswordChange(password: String) {
        _uiState.value = _uiState.value.copy(
            password = password.replace("\r", "").replace("\n", ""),
            error = null
        )
    }

    fun login() {
        val currentState = _uiState.value
        val password = currentState.password
        // The blank check returns before anything is launched, so a password such as "   " sets an
        // error without a loading state or a network call.
        if (password.isBlank()) {
            _uiState.value = _uiState.value.copy(error = "Password is required")
            return
        }

        val credentialsResult = ServerConfig.credentials(currentState.serverUrl, currentState.login)
        // The return inside the inline also block exits login() itself; the fallback text is used
        // when the exception has no message.
        credentialsResult.exceptionOrNull()?.also {
            _uiState.value = _uiState.value.copy(error = it.message ?: "Check your login details")
            return
        }

        // This cannot throw, because a failed result already returned above.
        val credentials = credentialsResult.getOrThrow()

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                loadingAction = LoginLoadingAction.Password,
                error = null
            )
            // On success the server URL is replaced by the session's base URL and the password is
            // cleared. On failure the password stays, and a null error.message leaves error null,
            // unlike the SSO path's fallback text.
            authRepository.login(credentials, password)
                .onSuccess { session ->
                    _uiState.value = _uiState.value.copy(
                        serverUrl = session.serverBaseUrl,
                        password = "",
                        isLoading = false,
                        loadingAction = null,
                        isAuthenticated = true
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loadingAction = null,
                        error = error.message
                    )
                }
        }
    }

    fun loginWithSSO() {
        // The URL is read before launching, so the request uses the value present when the button
        // was pressed.
        val serverUrl = _uiState.value.serverUrl
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                loadingAction = LoginLoadingAction.Sso,
                error = null
            )
            authRepository.createSsoAuthorizationUrl(serverUrl)
                .onSuccess { url ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loadingAction = null,
                        externalAuthUrl = url
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loadingAction = null,
                        error = error.message ?: "Unable to start SSO login"
                    )
                }
        }
    }

    /**
     * Clearing externalAuthUrl lets the UI open the authorization URL only once. Call this after
     * launching it.
     */
    fun onExternalAuthUrlOpened() {
        _uiState.value = _uiState.value.copy(externalAuthUrl = null)
    }

    fun handleDeepLink(uri: Uri?) {
        // A null URI returns without touching state or starting any loading.
        val uriString = uri?.toString() ?: return

        viewModelScope.launch {
            // The deep link finishes the SSO flow, so it reports the Sso loading action.
            _uiState.value = _uiState.value.copy(isLoading = true, loadingAction = LoginLoadingAction.Sso, error = null)
            authRepository.completeSsoLogin(uriString)
                .onSuccess { session ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loadingAction = null,
                        isAuthenticated = true,
                        serverUrl = session.serverBaseUrl
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loadingAction = null,
                        error = error.message
                    )
                }
        }
    }

    private companion object {
        /**
         * Used when no saved server URL exists or the saved one is blank.
         */
        const val DEFAULT_SERVER_URL = "https://server.example"
    }
}
