/*
 * Renders a sign-in screen that offers single sign-on against a user-entered server URL, with an
 * optional username and password form. LoginScreen collects LoginViewModel's uiState and works out
 * which action is loading. It keeps whether the password form is shown in local saveable state,
 * then passes values and callbacks down to the stateless LoginControls, which builds its inputs
 * through LoginTextField. Two effects react to state changes: one calls onLoginSuccess once
 * authentication is reported, the other opens the external auth URL in a Custom Tab and reports
 * that back through onExternalAuthUrlOpened. BrandHeader and AlbumTileStrip are fixed decoration
 * above the controls.
 */
package com.example.furumi_android.ui.login

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.furumi_android.ui.theme.FurumiElectricCyan
import com.example.furumi_android.ui.theme.FurumiHotOrange
import com.example.furumi_android.ui.theme.FurumiInk
import com.example.furumi_android.ui.theme.FurumiLine
import com.example.furumi_android.ui.theme.FurumiNeonPink
import com.example.furumi_android.ui.theme.FurumiNeonViolet
import com.example.furumi_android.ui.theme.FurumiSurface
import com.example.furumi_android.ui.theme.FurumiSurfaceHigh
import com.example.furumi_android.ui.theme.FurumiTextMuted

/**
 * Entry composable for the screen; the view model is injected through Hilt by default, and
 * onLoginSuccess is how the caller leaves this screen.
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel = hiltViewModel(),
    onLoginSuccess: () -> Unit
) {
    // collectAsState triggers a recomposition whenever the view model publishes a new
    // LoginUiState.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // remember keeps the same FocusRequester instances across recompositions, so the IME Next
    // actions in LoginControls can move focus from server URL to login to password.
    val loginFocusRequester = remember { FocusRequester() }
    val passwordFocusRequester = remember { FocusRequester() }
    // Both flags are false when no action is loading; they only choose which button shows a
    // spinner, while uiState.isLoading disables every control.
    val isSsoLoading = uiState.loadingAction == LoginLoadingAction.Sso
    val isPasswordLoading = uiState.loadingAction == LoginLoadingAction.Password
    // rememberSaveable keeps the password form's visibility across configuration changes such as
    // rotation; the form starts hidden.
    var isPasswordLoginVisible by rememberSaveable { mutableStateOf(false) }

    // Keyed on isAuthenticated, so the effect restarts only when the flag changes; if it is
    // already true on first composition, onLoginSuccess runs immediately.
    LaunchedEffect(uiState.isAuthenticated) {
        if (uiState.isAuthenticated) {
            onLoginSuccess()
        }
    }

    // Opens the external sign-in page in a Custom Tab, then marks it as handled.
    LaunchedEffect(uiState.externalAuthUrl) {
        // A null URL means nothing is pending, so the effect does nothing when its key changes
        // back to null.
        uiState.externalAuthUrl?.let {
            val intent = CustomTabsIntent.Builder().build()
            intent.launchUrl(context, Uri.parse(it))
            viewModel.onExternalAuthUrlOpened()
        }
    }

    // Safe-drawing insets are applied first, then imePadding, so the content area shrinks above
    // the soft keyboard instead of being covered by it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // verticalScroll keeps the lower controls reachable when the keyboard leaves too little
        // height for the whole column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // Header and tiles sit in their own inner column so they move as one block.
            Column {
                BrandHeader()
                Spacer(Modifier.height(34.dp))
                AlbumTileStrip()
            }

            Spacer(Modifier.height(32.dp))
            // onPasswordLoginVisibilityChange flips the flag and, when the form is hidden, clears
            // focus so focus is not left on a field that has just left the composition. Both
            // submit callbacks clear focus first, which also dismisses the keyboard, before
            // starting a login.
            LoginControls(
                uiState = uiState,
                isPasswordLoginVisible = isPasswordLoginVisible,
                isSsoLoading = isSsoLoading,
                isPasswordLoading = isPasswordLoading,
                loginFocusRequester = loginFocusRequester,
                passwordFocusRequester = passwordFocusRequester,
                onPasswordLoginVisibilityChange = {
                    isPasswordLoginVisible = !isPasswordLoginVisible
                    if (!isPasswordLoginVisible) focusManager.clearFocus()
                },
                onServerUrlChange = viewModel::onServerUrlChange,
                onLoginChange = viewModel::onLoginChange,
                onPasswordChange = viewModel::onPasswordChange,
                onSsoClick = {
                    focusManager.clearFocus()
                    viewModel.loginWithSSO()
                },
                onPasswordLoginClick = {
                    focusManager.clearFocus()
                    viewModel.login()
                }
            )
        }
    }
}

@Composable
private fun BrandHeader() {
    // A circular pink badge with a single letter, followed by the app name.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(FurumiNeonPink),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "F",
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.ExtraBold
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = "Furumi",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

@Composable
private fun AlbumTileStrip() {
    // Each tile takes weight 1f, so they share the width left after two 10dp gaps. For example, a
    // 312dp row gives (312 − 20) / 3 ≈ 97.3dp per tile, and aspectRatio in AlbumTile makes each
    // one square.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        AlbumTile(
            Modifier.weight(1f),
            brush = Brush.linearGradient(listOf(FurumiNeonPink, FurumiSurfaceHigh))
        )
        AlbumTile(
            Modifier.weight(1f),
            brush = Brush.linearGradient(listOf(FurumiElectricCyan, FurumiInk))
        )
        AlbumTile(
            Modifier.weight(1f),
            brush = Brush.linearGradient(listOf(FurumiNeonViolet, FurumiHotOrange, FurumiSurface))
        )
    }
}

@Composable
private fun AlbumTile(modifier: Modifier, brush: Brush) {
    // clip comes before background so the gradient follows the rounded corners; the border uses
    // the same 8dp shape with an 8% white stroke.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(brush)
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
    )
}

/**
 * Stateless: every value and action comes from parameters, so LoginScreen and the view model own
 * all of the state shown here.
 */
@Composable
private fun LoginControls(
    uiState: LoginUiState,
    isPasswordLoginVisible: Boolean,
    isSsoLoading: Boolean,
    isPasswordLoading: Boolean,
    loginFocusRequester: FocusRequester,
    passwordFocusRequester: FocusRequester,
    onPasswordLoginVisibilityChange: () -> Unit,
    onServerUrlChange: (String) -> Unit,
    onLoginChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSsoClick: () -> Unit,
    onPasswordLoginClick: () -> Unit
) {
    Column {
        // The IME action depends on the form's visibility. While the form is hidden, Go starts
        // SSO. While it is shown, Next moves focus to the login field, whose focusRequester is
        // only attached in that case.
        LoginTextField(
            value = uiState.serverUrl,
            onValueChange = onServerUrlChange,
            label = "Server URL",
            enabled = !uiState.isLoading,
            keyboardType = KeyboardType.Uri,
            imeAction = if (isPasswordLoginVisible) ImeAction.Next else ImeAction.Go,
            keyboardActions = KeyboardActions(
                onGo = { onSsoClick() },
                onNext = { loginFocusRequester.requestFocus() }
            ),
            placeholder = "https://server.example"
        )

        // The error text and its spacer are composed only when an error is set, so no gap is left
        // when there is none.
        if (uiState.error != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = uiState.error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        Spacer(Modifier.height(16.dp))
        // Disabled while any login is running; the spinner replaces the label only when the
        // running action is SSO.
        Button(
            onClick = onSsoClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !uiState.isLoading,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = FurumiNeonPink,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                disabledContainerColor = FurumiSurfaceHigh,
                disabledContentColor = FurumiTextMuted
            )
        ) {
            if (isSsoLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Text("Continue with SSO")
            }
        }

        Spacer(Modifier.height(14.dp))
        // The toggle is also disabled during loading, so the form cannot be opened or closed
        // mid-request.
        TextButton(
            onClick = onPasswordLoginVisibilityChange,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enabled = !uiState.isLoading,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onBackground)
        ) {
            Text(
                text = if (isPasswordLoginVisible) "Hide password login" else "Sign in with password",
                style = MaterialTheme.typography.labelSmall
            )
        }

        // The fields are composed only while the form is visible. Their text comes from uiState,
        // so hiding and showing the form does not clear what was typed.
        if (isPasswordLoginVisible) {
            Spacer(Modifier.height(8.dp))
            HorizontalDivider(color = FurumiLine)
            Spacer(Modifier.height(18.dp))
            // Email keyboard with Next, which moves focus on to the password field.
            LoginTextField(
                value = uiState.login,
                onValueChange = onLoginChange,
                label = "Username or email",
                enabled = !uiState.isLoading,
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
                keyboardActions = KeyboardActions(onNext = { passwordFocusRequester.requestFocus() }),
                modifier = Modifier.focusRequester(loginFocusRequester),
                placeholder = "name@example.com"
            )

            Spacer(Modifier.height(10.dp))
            // Done on the password keyboard submits exactly as the Sign in button does.
            LoginTextField(
                value = uiState.password,
                onValueChange = onPasswordChange,
                label = "Password",
                enabled = !uiState.isLoading,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                keyboardActions = KeyboardActions(onDone = { onPasswordLoginClick() }),
                modifier = Modifier.focusRequester(passwordFocusRequester),
                visualTransformation = PasswordVisualTransformation()
            )

            Spacer(Modifier.height(16.dp))
            // Outlined so it reads as secondary to the SSO button. Like that button, it is
            // disabled while any login runs and shows a spinner only for the password action.
            OutlinedButton(
                onClick = onPasswordLoginClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = !uiState.isLoading,
                shape = CircleShape,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onBackground,
                    disabledContentColor = FurumiTextMuted
                ),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.onBackground)
            ) {
                if (isPasswordLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Sign in")
                }
            }
        }
    }
}

/**
 * Wraps OutlinedTextField with a fixed single-line layout, 8dp shape and screen colors, so callers
 * only vary content, keyboard behavior and focus.
 */
@Composable
private fun LoginTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    keyboardActions: KeyboardActions,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    visualTransformation: PasswordVisualTransformation? = null
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        visualTransformation = visualTransformation ?: VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = imeAction
        ),
        keyboardActions = keyboardActions,
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onBackground,
            unfocusedTextColor = MaterialTheme.colorScheme.onBackground,
            disabledTextColor = FurumiTextMuted,
            focusedContainerColor = FurumiSurface,
            unfocusedContainerColor = FurumiSurface,
            disabledContainerColor = FurumiSurface,
            focusedBorderColor = FurumiNeonPink,
            unfocusedBorderColor = FurumiLine,
            disabledBorderColor = FurumiLine,
            focusedLabelColor = FurumiNeonPink,
            unfocusedLabelColor = FurumiTextMuted,
            disabledLabelColor = FurumiTextMuted,
            focusedPlaceholderColor = FurumiTextMuted,
            unfocusedPlaceholderColor = FurumiTextMuted
        )
    )
}
