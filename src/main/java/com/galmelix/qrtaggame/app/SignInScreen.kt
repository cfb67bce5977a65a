package com.galmelix.qrtaggame.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galmelix.qrtaggame.auth.AuthUiState
import com.galmelix.qrtaggame.auth.AuthViewModel
import com.galmelix.qrtaggame.auth.LoginScreen
import com.galmelix.qrtaggame.ui.gametheme.GameTheme

/**
 * What a signed-out player sees: the login form, showing the auth state's loading and error and
 * handing the typed credentials to the view model's sign-in and account-creation handlers.
 */
@Composable
fun SignInScreen(
    gameTheme: GameTheme,
    authState: AuthUiState,
    authViewModel: AuthViewModel
) {
    val onLogin = remember(authViewModel) { SignInFunction(authViewModel) }
    val onCreateAccount = remember(authViewModel) { CreateAccountFunction(authViewModel) }
    LoginScreen(
        gameTheme = gameTheme,
        loading = authState.loading,
        error = authState.error,
        onLogin = onLogin,
        onCreateAccount = onCreateAccount
    )
}
