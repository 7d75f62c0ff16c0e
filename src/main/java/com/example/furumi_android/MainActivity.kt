/*
 * Hosts the whole UI and switches between the sign-in and player screens on a single Compose flag.
 * Every view model comes from the application's component through one factory and lives in this
 * activity's ViewModelStore. A sign-in redirect reaches the login view model from onCreate on a
 * fresh start, or from onNewIntent while the activity is running. Signing out clears the store and
 * flips the flag back.
 */
package com.example.furumi_android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.furumi_android.ui.login.LoginScreen
import com.example.furumi_android.ui.login.LoginViewModel
import com.example.furumi_android.ui.player.PlayerScreen
import com.example.furumi_android.ui.theme.FurumiTheme

class MainActivity : ComponentActivity() {
    /**
     * A getter, not a cached field: it reads the component that the Application set in its
     * onCreate, which Android runs before any activity is created.
     */
    private val component get() = (application as FurumiApplication).component

    /** Takes every view model from the component; hiltViewModel() needs Hilt's generated code. */
    private val viewModelFactory = object : ViewModelProvider.Factory {
        // The cast is unchecked because the component returns a plain ViewModel; it holds as long
        // as each class name maps to a provider that builds that class.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = component.viewModel(modelClass) as T
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its old intent again; its one-time code was already used.
        if (savedInstanceState == null) handleAuthCallback(intent)
        setContent {
            FurumiTheme {
                // Starts from whether a session is already stored. Setting it swaps the screens
                // below. It is not saved across recreation, so a recreated activity reads storage
                // again.
                var isSignedIn by remember { mutableStateOf(component.authRepository().getCurrentSession() != null) }
                if (isSignedIn) {
                    PlayerScreen(
                        viewModel = viewModel(factory = viewModelFactory),
                        onLoggedOut = {
                            // Drops this session's view models, so the sign-in screen starts afresh.
                            viewModelStore.clear()
                            isSignedIn = false
                        },
                    )
                } else {
                    LoginScreen(
                        viewModel = viewModel(factory = viewModelFactory),
                        onLoginSuccess = { isSignedIn = true },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAuthCallback(intent)
    }

    /** Hands a furumi://auth/callback redirect to the sign-in flow. */
    private fun handleAuthCallback(intent: Intent?) {
        // An intent without data, or with another scheme, returns here without creating the login
        // view model.
        val data = intent?.data?.takeIf { it.scheme == "furumi" } ?: return
        // This uses the activity's own store, the same one viewModel() reads inside setContent, so
        // the sign-in screen later gets this very instance with the code already delivered.
        ViewModelProvider(this, viewModelFactory)[LoginViewModel::class.java].handleDeepLink(data)
    }
}
