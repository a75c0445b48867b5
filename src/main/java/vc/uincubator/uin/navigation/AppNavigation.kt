/*
 * Chooses what the app shows on launch: a spinner while a deep-link login finishes, the login
 * screen, or the main navigation graph with a bottom bar. Three remembered states drive the
 * choice: isAuthenticating wins over isLoggedIn, and secret holds the value needed to finish a
 * login. Two effects set those states: one checks the stored token and tracks the installation
 * once, and one handles each new deep link, either finishing login or opening a page. The login
 * screen starts an external UIChat login by fetching a payload and secret and opening a uichat
 * URI. Logging in swaps the whole tree to the NavHost, where the tab and dialog destinations share
 * one VpnViewModel and NavController.
 */
package vc.uincubator.uin.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.dialog
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
import vc.uincubator.uin.DeeplinkData
import vc.uincubator.uin.R
import vc.uincubator.uin.data.AppInstallationTracker
import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.data.repository.PayloadRepository
import vc.uincubator.uin.localization.rememberStrings
import vc.uincubator.uin.ui.screens.LoginScreen
import vc.uincubator.uin.ui.viewmodels.LoginViewModel
import vc.uincubator.uin.vpn.VpnViewModel

/**
 * onRequestVpnPermission is passed unchanged to the Home and Countries destinations, and data is
 * the parsed deep link, whose host picks the branch in the deep-link effect.
 */
@Composable
fun AppNavigation(
    onRequestVpnPermission: (Intent, onGranted: () -> Unit) -> Unit,
    data: DeeplinkData? = null
) {
    val navController = rememberNavController()
    val strings = rememberStrings()
    val context = LocalContext.current

    // ViewModels
    val loginViewModel: LoginViewModel = viewModel()
    // The main-content destinations share this single VpnViewModel instance instead of each
    // creating its own.
    val vpnViewModel: VpnViewModel = viewModel()

    // Check if we should auto-login from deep link
    val shouldAutoLogin = data?.let {
        // True only for a login link that carries a token or a uuid. For example, host "login"
        // with params {"uuid": "a"} gives true, while host "open" or a null link gives false.
        it.host == "login" && (it.params["token"] != null || it.params["uuid"] != null)
    } ?: false

    // Auth state
    val isLoggedIn = remember { mutableStateOf(shouldAutoLogin) }
    // Both flags start from shouldAutoLogin, so a login link shows the spinner instead of the
    // login screen on first frame. remember keeps these initial values; a later link does not
    // re-seed them.
    val isAuthenticating = remember { mutableStateOf(shouldAutoLogin) }
    // Kept only in memory. It is set either by the fetchPayload callback below or by the uuid of a
    // login link, and is read back when the callback arrives.
    val secret = remember { mutableStateOf<String?>(null) }

    // Managers
    val tokenManager = remember { TokenManager(context) }
    // Remembered so the same manager instances survive recomposition and are shared by both
    // effects.
    val installationTracker = remember { AppInstallationTracker(context) }

    // Check for stored token on startup and track installation if needed
    LaunchedEffect(Unit) {
        // Check if we have a stored token (but only if not auto-logging in from deep link)
        if (!shouldAutoLogin && tokenManager.hasValidToken()) {
            // Skipped when a login link is being handled, so the stored token cannot pre-empt the
            // deep-link flow.
            Log.d("AppNavigation", "Found stored token, auto-logging in")
            isLoggedIn.value = true
        }

        // Track installation if needed
        val userId = tokenManager.getUserId()
        val token = tokenManager.getToken()
        // Tracking runs only when both a user id and a token are stored, whether or not the stored
        // token counted as valid above; trackInstallationIfNeeded decides whether anything is
        // sent.
        if (userId != null && token != null) installationTracker.trackInstallationIfNeeded(userId, token)
    }

    // Handle deep link
    LaunchedEffect(data) {
        // Keyed on data, so the effect re-runs and cancels any previous run whenever a different
        // link object arrives.
        if (data != null) {
            if (data.host == "login") {
                val token = data.params["token"]
                val userId = data.params["userId"]
                // The callback's uuid is the secret this login was started with; a fresh start holds
                // none in memory.
                data.params["uuid"]?.let { secret.value = it }

                // Only whether the secret is present is logged, not its value.
                Log.v("AppNavigation", "Deeplink data: host=${data.host}")
                Log.v("AppNavigation", "uuid data: ${if (secret.value != null) "present" else "null"}")
                Log.v("AppNavigation", "uuid data: $userId")

                // The secret flow needs both a secret and a userId and takes priority over a
                // token. For example, {uuid, userId, token} fetches, while {token} alone logs in
                // directly.
                if (secret.value != null && userId != null) {
                    val payloadRepository = PayloadRepository()
                    // Launched as a child of the effect's scope, so the fetch is cancelled if the
                    // link changes or this composable leaves composition.
                    launch {
                        fetchTokenAndLogin(
                            scope = this,
                            repository = payloadRepository,
                            userId = userId,
                            secret = secret,
                            tokenManager = tokenManager,
                            installationTracker = installationTracker,
                            context = context,
                            loginViewModel = loginViewModel,
                            isLoggedIn = isLoggedIn,
                            isAuthenticating = isAuthenticating,
                            strings = strings
                        )
                    }
                } else if (token != null) {
                    // Direct token login
                    Log.d("AppNavigation", "Auto-login with provided token")
                    // Setting both flags moves the UI straight from the spinner or login screen to
                    // the main content.
                    isLoggedIn.value = true
                    isAuthenticating.value = false
                }
            } else if (data.host == "open") {
                val page = data.params["page"]
                Log.d("AppNavigation", "Navigate to page: $page")

                // Page links act only once logged in; an unknown page name matches no branch and
                // is ignored.
                if (isLoggedIn.value && page != null) {
                    when (page) {
                        "home" -> navController.navigate(Screen.Home.route)
                        "countries" -> navController.navigate(Screen.Countries.route)
                        "settings" -> navController.navigate(Screen.Settings.route)
                    }
                }
            }
        }
    }

    // Main content
    if (isAuthenticating.value) {
        // Show loading while authenticating
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Spinner and label are centred together for the whole authentication phase.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = strings.authenticating,
                    fontSize = 16.sp
                )
            }
        }
    } else if (!isLoggedIn.value) {
        // Show login screen
        LoginScreen(
            onOpenUichat = {
                loginViewModel.fetchPayload { payload, secretFromPayload ->
                    // Save the secret for this login session
                    secret.value = secretFromPayload

                    // URL encode the payload and secret for the query string
                    val encodedPayload = java.net.URLEncoder.encode(payload, "UTF-8")
                    // URLEncoder uses form encoding, so spaces become "+" and reserved characters
                    // are percent-escaped before being put into the query string.
                    val encodedSecret = java.net.URLEncoder.encode(secretFromPayload, "UTF-8")

                    // Build the UIChat deep link URI
                    val uichatUri = Uri.parse("uichat://uin-login?payload=$encodedPayload&secret=$encodedSecret")
                    // FLAG_ACTIVITY_NEW_TASK is set below because the launch goes through a plain
                    // Context.
                    val uichatIntent = Intent(Intent.ACTION_VIEW, uichatUri)

                    // Start the activity in a new task
                    uichatIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                    try {
                        // When no app handles the uichat scheme, startActivity throws. The catch
                        // clears the view model's loading state so the login button is usable
                        // again. The secret stays set.
                        context.startActivity(uichatIntent)
                    } catch (e: Exception) {
                        loginViewModel.resetLoadingState()
                        Toast.makeText(
                            context,
                            strings.uichatNotFound,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            },
            loginViewModel = loginViewModel
        )
    } else {
        // Show main app content
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        val currentDestination = navBackStackEntry?.destination
        val currentRoute = currentDestination?.route

        // Bottom nav items
        val bottomNavItems = listOf(
            BottomNavItem(
                screen = Screen.Home,
                title = strings.home,
                iconRes = R.drawable.ic_home,
                selectedIconRes = R.drawable.ic_home_selected
            ),
            BottomNavItem(
                screen = Screen.Countries,
                title = strings.countries,
                iconRes = R.drawable.ic_globe_simple,
                selectedIconRes = R.drawable.ic_globe_simple_selected
            ),
            BottomNavItem(
                screen = Screen.Settings,
                title = strings.settings,
                iconRes = R.drawable.ic_gear,
                selectedIconRes = R.drawable.ic_gear_selected
            )
        )

        // The NavHost receives the Scaffold's padding so content is not hidden under the bottom
        // bar.
        Scaffold(
            bottomBar = {
                NavigationBar(
                    containerColor = Color.White
                ) {
                    // The item list gets its own back-stack state so the selected tab follows the
                    // current destination.
                    NavigationBarItems(
                        items = bottomNavItems,
                        navBackStackEntry = navController.currentBackStackEntryAsState(),
                        navController = navController
                    )
                }
            },
            content = { paddingValues ->
                NavHost(
                    navController = navController,
                    startDestination = Screen.Home.route,
                    modifier = Modifier.padding(paddingValues)
                ) {
                    // Main destinations
                    composable(Screen.Home.route) {
                        // Home is the start destination, so it is the first screen shown after
                        // login.
                        HomeDestination(
                            backStackEntry = it,
                            onRequestVpnPermission = onRequestVpnPermission,
                            vpnViewModel = vpnViewModel,
                            navController = navController
                        )
                    }

                    // CountriesContent returns a composable that is invoked at once with this
                    // destination scope and the back-stack entry.
                    composable(Screen.Countries.route) {
                        CountriesContent(
                            vpnViewModel = vpnViewModel,
                            navController = navController,
                            onRequestVpnPermission = onRequestVpnPermission
                        )(this, it)
                    }

                    composable(Screen.Settings.route) {
                        // Settings receives the same MutableState that chooses between the login
                        // screen and this content, so a change to it switches the whole tree.
                        SettingsContent(
                            vpnViewModel = vpnViewModel,
                            navController = navController,
                            isLoggedIn = isLoggedIn
                        )(this, it)
                    }

                    // Modal dialogs
                    dialog(
                        Screen.Devices.route,
                        dialogProperties = DialogProperties(
                            usePlatformDefaultWidth = false
                        )
                    ) {
                        // The dialog destinations below all turn off usePlatformDefaultWidth, so
                        // their content can size itself beyond the platform's default dialog
                        // width.
                        DevicesContent(navController = navController)(it)
                    }

                    dialog(
                        Screen.AboutUs.route,
                        dialogProperties = DialogProperties(
                            usePlatformDefaultWidth = false
                        )
                    ) {
                        AboutUsContent(navController = navController)(it)
                    }

                    dialog(
                        Screen.ContactUs.route,
                        dialogProperties = DialogProperties(
                            usePlatformDefaultWidth = false
                        )
                    ) {
                        // Contact Us also gets the context and the localized strings.
                        ContactUsContent(
                            navController = navController,
                            context = context,
                            strings = strings
                        )(it)
                    }

                    // Route arguments: url defaults to an empty string and title may be null; each
                    // is read from the back-stack entry passed to WebViewContent.
                    dialog(
                        Screen.WebView.route,
                        arguments = listOf(
                            navArgument("url") {
                                type = NavType.StringType
                                defaultValue = ""
                            },
                            navArgument("title") {
                                type = NavType.StringType
                                defaultValue = ""
                                nullable = true
                            }
                        ),
                        dialogProperties = DialogProperties(
                            usePlatformDefaultWidth = false
                        )
                    ) {
                        // The content receives navController so it can pop itself off the stack.
                        WebViewContent(navController = navController)(it)
                    }
                }
            }
        )
    }
}
