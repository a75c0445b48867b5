/*
 * Shows the list of VPN countries and drives the switch to a chosen server. Country data comes
 * from loadCountries, which may show a still-valid cached list first, then fetches from the
 * repository and falls back to any cached list on failure. The initial load, pull-to-refresh and
 * retry all go through that one function, differing only in the refresh flag. Screen state lives
 * in remembered MutableState holders. They are passed by reference to loadCountries and to the
 * header, row and confirm-button composables, so those can set countryToConfirm, showConfirmDialog
 * and isConnecting. While isConnecting is true a blocking progress dialog is shown until vpnState
 * reports a connection, which navigates home, or an error, which opens an error dialog.
 */
package vc.uincubator.uin.ui.screens

import android.content.Intent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import vc.uincubator.uin.data.CountriesCache
import vc.uincubator.uin.data.SelectedCountryManager
import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.data.model.Country
import vc.uincubator.uin.data.repository.CountriesRepository
import vc.uincubator.uin.localization.LocalLocalization
import vc.uincubator.uin.localization.rememberStrings
import vc.uincubator.uin.utils.NetworkUtils

/**
 * vpnState is only read here: its isConnected and error fields key the connection watcher, and its
 * statusMessage fills the progress dialog. onRequestVpnPermission and onToggleVpn are passed
 * straight on to SwitchServerConfirmButton.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun CountriesScreen(
    onNavigateToHome: () -> Unit = {},
    onToggleVpn: () -> Unit = {},
    onRequestVpnPermission: (Intent) -> Unit,
    vpnState: vc.uincubator.uin.vpn.VpnState? = null
) {
    // The strings object is a remember key for onRefresh and onRetry, so a new instance rebuilds
    // both lambdas and they capture the current translations.
    val strings = rememberStrings()
    val localization = LocalLocalization.current
    val context = LocalContext.current
    // remember keeps one instance for the life of this composition, so recomposition does not
    // construct a new TokenManager each frame.
    val tokenManager = remember { TokenManager(context) }
    val repository = remember { CountriesRepository() }
    // The manager comes from getInstance; remember only saves repeating the lookup on every
    // recomposition.
    val selectedCountryManager = remember { SelectedCountryManager.getInstance(context) }
    // This screen-level cache is separate from the repository's own cache, which refresh clears
    // through repository.clearCache.
    val cache = remember { CountriesCache(context) }
    // The scope belongs to this composition, so coroutines started by loadCountries are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Состояние списка стран и загрузки
    val countries = remember { mutableStateOf<List<Country>>(emptyList()) }
    // Starts true so the spinner is shown from the first frame, before the initial LaunchedEffect
    // has run loadCountries.
    val isLoading = remember { mutableStateOf(true) }
    // Kept apart from isLoading: refreshing keeps the list on screen under the pull indicator,
    // while loading replaces the whole content with a spinner.
    val isRefreshing = remember { mutableStateOf(false) }
    // A non-null value switches the content to the error panel, but only when isLoading is false,
    // because the loading branch is checked first.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // collectAsState recomposes this screen whenever the manager's selectedCountry flow emits.
    val selectedCountry by selectedCountryManager.selectedCountry.collectAsState()
    
    // Состояние для диалога подтверждения смены серверов
    val showConfirmDialog = remember { mutableStateOf(false) }
    // Null here stands for auto-match: the confirm dialog then shows strings.autoMatch instead of
    // a country name.
    val countryToConfirm = remember { mutableStateOf<Country?>(null) }
    
    // Состояние для диалога подключения
    val isConnecting = remember { mutableStateOf(false) }
    // A non-null value opens the connection error dialog at the bottom of the screen; clearing it
    // closes the dialog.
    val connectionError = remember { mutableStateOf<String?>(null) }
    
    // Следим за статусом VPN подключения
    LaunchedEffect(vpnState?.isConnected, vpnState?.error) {
        // The effect reruns when isConnected or error changes, but acts only while a connection
        // attempt is in progress, so VPN changes made elsewhere are ignored here.
        if (isConnecting.value) {
            // Success needs both isConnected and a non-null connectionStartTime; if only
            // isConnected is true, neither branch runs and the progress dialog stays up.
            if (vpnState?.isConnected == true && vpnState.connectionStartTime != null) {
                // Подключение успешно завершено
                isConnecting.value = false
                connectionError.value = null
                // State is reset before navigating, so neither the progress dialog nor a stale
                // error remains if the screen is shown again in the same composition.
                onNavigateToHome()
            } else if (vpnState?.error != null) {
                // Произошла ошибка
                isConnecting.value = false
                // Moving the error into connectionError closes the progress dialog and opens the
                // error dialog in the same recomposition.
                connectionError.value = vpnState.error
            }
        }
    }
    
    // Обновление списка по жесту pull-to-refresh
    val onRefresh: () -> Unit = remember(tokenManager, scope, cache, repository, localization, context, strings) {
        {
            // The refresh flag makes loadCountries set isRefreshing instead of isLoading, skip the
            // early cache display and clear both caches. The list therefore stays visible under
            // the pull indicator until new data or a fallback arrives.
            loadCountries(
                tokenManager = tokenManager,
                scope = scope,
                cache = cache,
                repository = repository,
                localization = localization,
                isRefreshing = isRefreshing,
                isLoading = isLoading,
                countries = countries,
                errorMessage = errorMessage,
                context = context,
                strings = strings,
                showRefreshIndicator = true
            )
        }
    }
    
    // Функция повторной попытки загрузки
    val onRetry: () -> Unit = remember(tokenManager, scope, cache, repository, localization, context, strings) {
        {
            // Clearing the error first lets the panel give way to the loading state; if the user
            // is not authenticated, loadCountries sets it again at once.
            errorMessage.value = null
            loadCountries(
                tokenManager = tokenManager,
                scope = scope,
                cache = cache,
                repository = repository,
                localization = localization,
                isRefreshing = isRefreshing,
                isLoading = isLoading,
                countries = countries,
                errorMessage = errorMessage,
                context = context,
                strings = strings,
                showRefreshIndicator = false
            )
        }
    }

    // Первичная загрузка стран
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition; loadCountries launches its own coroutine
        // in scope, so this effect returns immediately.
        loadCountries(
            tokenManager = tokenManager,
            scope = scope,
            cache = cache,
            repository = repository,
            localization = localization,
            isRefreshing = isRefreshing,
            isLoading = isLoading,
            countries = countries,
            errorMessage = errorMessage,
            context = context,
            strings = strings,
            showRefreshIndicator = false
        )
    }
    
    // The pull state's refreshing flag comes from isRefreshing, so the indicator stays up until
    // loadCountries clears that flag in either the success or the failure path.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing.value,
        onRefresh = onRefresh
    )
    
    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // Заголовок
        Text(
            text = strings.selectCountry,
            modifier = Modifier.padding(16.dp),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        
        // Branch order gives precedence loading > error > list; an error set while isLoading is
        // still true stays hidden until loading ends.
        if (isLoading.value) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else if (errorMessage.value != null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                // The network check runs during composition and is not observed, so the icon
                // changes only when something else causes a recomposition.
                val icon = if (!NetworkUtils.isNetworkAvailable(context)) {
                    Icons.Default.WifiOff
                } else {
                    Icons.Default.Error
                }
                
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.error
                )
                Spacer(modifier = Modifier.height(16.dp))
                // The branch already required a non-null errorMessage, so the fallback string is
                // reached only if the value changes between the check and this read.
                Text(
                    text = errorMessage.value ?: strings.connectionError, // Safe access
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(24.dp))
                // Retry never uses the refresh flag, so a cached list that is still valid can
                // appear before the network call returns.
                Button(onClick = onRetry) {
                    Text(strings.retry)
                }
                }
            }
        } else {
            // Only the list branch carries pullRefresh, so the spinner and error panel cannot be
            // pulled; the error state recovers through the retry button.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pullRefresh(pullRefreshState),
                contentAlignment = Alignment.TopStart
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Заголовок с информацией о выбранной стране
                    item {
                        // The header gets the same dialog state holders as the rows, so it can
                        // open the confirmation dialog the same way a country row does.
                        CountrySelectionHeader(
                            countryToConfirm = countryToConfirm,
                            showConfirmDialog = showConfirmDialog,
                            selectedCountry = selectedCountry,
                            strings = strings
                        )
                    }
                    
                    item {
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    
                    // The list is read once into a local, so the item count and the key lambda see
                    // the same snapshot even if countries.value is replaced mid-layout.
                    val countriesList = countries.value
                    // LazyColumn requires unique keys, so two countries with the same region value
                    // would throw at layout time.
                    items(
                        count = countriesList.size,
                        key = { index -> countriesList[index].region }
                    ) { index ->
                        CountryItem(
                            countries = countriesList,
                            index = index,
                            countryToConfirm = countryToConfirm,
                            showConfirmDialog = showConfirmDialog,
                            selectedCountry = selectedCountry,
                            strings = strings
                        )
                    }
                }
                
                // PullRefreshIndicator должен быть последним, чтобы быть поверх списка
                PullRefreshIndicator(
                    refreshing = isRefreshing.value,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter)
                )
            }
        }
    }
    
    // Диалог подтверждения смены VPN сервера
    if (showConfirmDialog.value) {
        // Opens whenever showConfirmDialog is true; the confirm button gets the same state holders
        // and can start a connection by setting isConnecting.
        AlertDialog(
            onDismissRequest = {
                if (!isConnecting.value) {
                    // Outside taps and back presses are ignored while connecting, so the selected
                    // country stays set for the running attempt.
                    showConfirmDialog.value = false
                    countryToConfirm.value = null
                }
            },
            title = {
                Text(
                    text = strings.switchVpnServer,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column {
                    // With countryToConfirm null the body reads autoMatch followed by "?"; with a
                    // country it reads switchServerQuestion, a space, the country name and "?".
                    val countryName = countryToConfirm.value?.countryName ?: strings.autoMatch
                    Text(
                        text = "${if (countryToConfirm.value != null) strings.switchServerQuestion + " " else ""}$countryName?"
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = strings.switchServerWarning,
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            },
            confirmButton = {
                SwitchServerConfirmButton(
                    context = context,
                    scope = scope,
                    selectedCountryManager = selectedCountryManager,
                    onRequestVpnPermission = onRequestVpnPermission,
                    onToggleVpn = onToggleVpn,
                    showConfirmDialog = showConfirmDialog,
                    isConnecting = isConnecting,
                    countryToConfirm = countryToConfirm,
                    strings = strings
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        if (!isConnecting.value) {
                            // The same guard as onDismissRequest; the button is also disabled
                            // during connection, so this check covers a click that lands before
                            // recomposition.
                            showConfirmDialog.value = false
                            countryToConfirm.value = null
                        }
                    },
                    enabled = !isConnecting.value
                ) {
                    CancelLabel(strings = strings)
                }
            }
        )
    }
    
    // Диалог подключения
    if (isConnecting.value) {
        // Shown for as long as isConnecting is true; only the vpnState watcher above clears it,
        // and the empty onDismissRequest keeps the user from closing it.
        AlertDialog(
            onDismissRequest = { /* Нельзя закрыть во время подключения */ },
            title = {
                Text(
                    text = strings.connectingToVpn,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            text = {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(16.dp)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Shows the live status text from the VPN state when present, otherwise a
                    // generic wait message.
                    Text(
                        text = vpnState?.statusMessage ?: strings.pleaseWaitWhileConnecting,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = { /* Нет кнопок во время подключения */ }
        )
    }
    
    // Диалог ошибки подключения
    connectionError.value?.let { error ->
        AlertDialog(
            onDismissRequest = { connectionError.value = null },
            title = {
                Text(
                    text = strings.connectionError,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(text = error)
            },
            confirmButton = {
                TextButton(
                    onClick = { connectionError.value = null }
                ) {
                    // Both this button and dismissing the dialog set connectionError to null,
                    // which removes the dialog on the next recomposition.
                    Text("OK")
                }
            }
        )
    }
}

/**
 * Загружает список стран, используя кэш
 */
private fun loadCountries(
    tokenManager: TokenManager,
    scope: kotlinx.coroutines.CoroutineScope,
    cache: CountriesCache,
    repository: CountriesRepository,
    localization: vc.uincubator.uin.localization.LocalizationManager,
    isRefreshing: androidx.compose.runtime.MutableState<Boolean>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    countries: androidx.compose.runtime.MutableState<List<Country>>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    context: android.content.Context,
    strings: vc.uincubator.uin.localization.Strings,
    showRefreshIndicator: Boolean = false
) {
    // Every caller runs this function, so the log line shows which path (initial, retry or
    // refresh) started the load.
    android.util.Log.v("CountriesScreen", "Loading countries, showRefreshIndicator: $showRefreshIndicator")
    // Credentials are read synchronously before any coroutine starts, so the missing-auth case is
    // handled without launching.
    val userId = tokenManager.getUserId()
    val token = tokenManager.getToken()
    
    // Either value missing ends the load at once with a fixed message; both flags are cleared so
    // the error panel is shown instead of a spinner.
    if (userId == null || token == null) {
        android.util.Log.v("CountriesScreen", "User not authenticated, cannot load countries")
        isLoading.value = false
        isRefreshing.value = false
        errorMessage.value = "Authentication required"
        return
    }
    
    // Everything from here runs in the composition scope and writes back through the shared
    // MutableState holders, which recomposes CountriesScreen.
    scope.launch {
        // The flag picks which indicator to show; the other one keeps its current value.
        if (showRefreshIndicator) {
            isRefreshing.value = true
        } else {
            isLoading.value = true
        }
        
        android.util.Log.d("CountriesScreen", "User authenticated, loading countries for userId: $userId")
        
        // Если это не обновление, сначала показываем данные из кэша
        if (!showRefreshIndicator) {
            // The early cache is shown only when it is non-empty and still valid. isLoading is
            // then cleared so the list appears while the network fetch continues, and the fetch
            // result overwrites it later.
            val cachedCountries = cache.getCachedCountries()
            if (cachedCountries != null && cachedCountries.isNotEmpty() && cache.isCacheValid()) {
                countries.value = cachedCountries.toList()
                isLoading.value = false
                android.util.Log.d("CountriesScreen", "Loaded ${cachedCountries.size} countries from cache")
            }
        }
        
        // Если это обновление, очищаем кэш (the repository's; the screen cache is replaced only
        // once the new list is in, so a failed pull still falls back to it)
        if (showRefreshIndicator) {
            android.util.Log.d("CountriesScreen", "Clearing cache for refresh")
            // Clearing the repository cache first makes the following fetch skip any data that
            // cache holds.
            repository.clearCache()
        }
        
        // Загружаем данные с API
        android.util.Log.v("CountriesScreen", "Fetching countries from API for userId: $userId")
        // The current language code is sent with the request, so country names come back in the
        // active language.
        val language = localization.currentLanguage.value.code
        // The refresh flag is passed to the repository as well. The returned Result is split into
        // the success and failure branches below.
        val result = repository.getCountries(userId, token, language, showRefreshIndicator)
        
        result
            .onSuccess { loadedCountries ->
                val countriesList = loadedCountries.toList()
                // Assigning a new list object to the state triggers recomposition of the
                // LazyColumn.
                countries.value = countriesList
                
                // Логируем полученные страны
                countriesList.forEach { country ->
                    android.util.Log.d("CountriesScreen", "Country: ${country.countryName}, Region: ${country.region}, Status: ${country.status}")
                }
                
                // Сохраняем в кэш
                if (showRefreshIndicator) cache.clearCache()
                // On refresh the screen cache is emptied first, then saved with the new list. A
                // failed refresh never reaches this point, so the old cache stays available for
                // the fallback.
                cache.saveCountries(loadedCountries)
                isLoading.value = false
                isRefreshing.value = false
                // Clears an error left over from an earlier failure, so a successful retry or
                // refresh returns to the list branch.
                errorMessage.value = null
                android.util.Log.d("CountriesScreen", "Countries loaded from API: ${loadedCountries.size}")
                android.util.Log.d("CountriesScreen", "Countries state updated with ${countries.value.size} items")
            }
            .onFailure { exception ->
                // Если загрузка не удалась, пытаемся использовать кэш
                val cachedCountries = cache.getCachedCountries()
                // Unlike the early display, this fallback ignores isCacheValid. An expired but
                // non-empty cache is still shown when the fetch fails, and the error is
                // suppressed.
                if (cachedCountries != null && cachedCountries.isNotEmpty()) {
                    countries.value = cachedCountries.toList()
                    android.util.Log.w("CountriesScreen", "API failed but using cached data", exception)
                    errorMessage.value = null
                } else {
                    // Показываем ошибку только если нет кэша
                    errorMessage.value = when {
                        // Message priority: no connection at all, then a network-type exception,
                        // then the exception's own message, then the generic connection error.
                        !NetworkUtils.isNetworkAvailable(context) -> strings.noInternetConnection
                        NetworkUtils.isNetworkError(exception) -> strings.checkInternetConnection
                        else -> exception.message ?: strings.connectionError
                    }
                    android.util.Log.e("CountriesScreen", "Failed to load countries and no cache available", exception)
                }
                // Both flags are cleared on failure as on success, so neither the spinner nor the
                // pull indicator can stay on after a finished attempt.
                isLoading.value = false
                isRefreshing.value = false
            }
        
        // Logged after the Result has been handled, so it shows the final flag values for this
        // attempt.
        android.util.Log.v("CountriesScreen", "Finished loading countries, isLoading: ${isLoading.value}, isRefreshing: ${isRefreshing.value}")
    }
}
