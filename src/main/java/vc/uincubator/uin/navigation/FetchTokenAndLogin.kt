/*
 * Exchanges the held secret and a user id for a token and turns the outcome into login UI state.
 * Success saves the token, records installation and a login event, and marks the user logged in;
 * failure logs, shows a toast and clears both flags.
 */
package vc.uincubator.uin.navigation

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import vc.uincubator.uin.data.AppInstallationTracker
import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.data.repository.AnalyticsRepository
import vc.uincubator.uin.data.repository.PayloadRepository
import vc.uincubator.uin.localization.Strings
import vc.uincubator.uin.ui.viewmodels.LoginViewModel

suspend fun fetchTokenAndLogin(
    scope: CoroutineScope,
    repository: PayloadRepository,
    userId: String?,
    secret: MutableState<String?>,
    tokenManager: TokenManager,
    installationTracker: AppInstallationTracker,
    context: Context,
    loginViewModel: LoginViewModel,
    isLoggedIn: MutableState<Boolean>,
    isAuthenticating: MutableState<Boolean>,
    strings: Strings,
) {
    // Both secret.value and userId must be non-null: the !! operators throw before any request is
    // made, and that exception leaves this function instead of reaching onFailure.
    repository.getToken(secret.value!!, userId!!).onSuccess { token ->
        Log.d("AppNavigation", "Token fetched successfully")

        tokenManager.saveToken(token, userId)
        installationTracker.trackInstallationIfNeeded(userId, token)

        val analyticsRepository = AnalyticsRepository(context)
        // Launched in the caller's scope and not awaited, so the login state below is set without
        // waiting for analytics to finish.
        scope.launch { analyticsRepository.trackLogin() }

        loginViewModel.resetLoadingState()
        isLoggedIn.value = true
        isAuthenticating.value = false
    }.onFailure { error ->
        SentryLogcatAdapter.e("AppNavigation", "Failed to fetch token: ${error.message}")
        Toast.makeText(context, "${strings.failedToAuthenticate}: ${error.message}", Toast.LENGTH_LONG).show()
        isAuthenticating.value = false
        isLoggedIn.value = false
        loginViewModel.resetLoadingState()
    }
}
