/*
 * Builds the Home screen of the VPN app from the state that VpnViewModel exposes and the country
 * held by SelectedCountryManager. HomeScreen collects both flows and runs effects that tick an
 * elapsed-time clock while connected, log the selected country, open an error dialog whenever the
 * state carries an error and fetch the public IP whenever the connection flag changes. It hands
 * the collected state to HomeContent, which draws the status, country, IP and connect button. The
 * button goes through the system VPN consent check before it calls the model. Dismissing the
 * dialog hides it and clears the error in the model.
 */
package vc.uincubator.uin.ui.screens

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import kotlinx.coroutines.delay
import vc.uincubator.uin.R
import vc.uincubator.uin.data.SelectedCountryManager
import vc.uincubator.uin.data.model.Country
import vc.uincubator.uin.localization.Strings
import vc.uincubator.uin.localization.rememberStrings
import vc.uincubator.uin.ui.theme.dangerRed
import vc.uincubator.uin.ui.theme.darkGrey
import vc.uincubator.uin.ui.theme.lightGrey
import vc.uincubator.uin.ui.theme.primaryOrange
import vc.uincubator.uin.vpn.IpChecker
import vc.uincubator.uin.vpn.VpnState
import vc.uincubator.uin.vpn.VpnViewModel

/**
 * Holds the screen's state and effects. The callbacks let the caller launch the consent intent,
 * open the country picker and open the devices page. The default model comes from the nearest
 * ViewModel owner, so the same instance is reused across recompositions.
 */
@Composable
fun HomeScreen(
    onRequestVpnPermission: (Intent) -> Unit,
    onConnectClick: () -> Unit = {},
    onNavigateToDevices: () -> Unit = {},
    model: VpnViewModel = viewModel()
) {
    // collectAsState recomposes the screen on each new VpnState, and because vpnState is a
    // delegated State read, the effects below see the latest value each time they read it.
    val vpnState by model.vpnState.collectAsState()
    val context = LocalContext.current
    val strings = rememberStrings()
    // remember keeps the manager from being fetched again on every recomposition.
    val countryManager = remember { SelectedCountryManager.getInstance(context) }
    val timer = remember { mutableStateOf("00:00:00") }

    // Update timer when VPN is connected
    LaunchedEffect(vpnState.isConnected, vpnState.connectionStartTime) {
        // The effect restarts whenever isConnected or the start time changes, so a new connection
        // restarts the clock from its own start time. When disconnected, the clock shows zeros and
        // the effect ends.
        if (!vpnState.isConnected) {
            timer.value = "00:00:00"
            return@LaunchedEffect
        }

        // A connection with no recorded start time shows zeros rather than a guessed duration.
        val startTime = vpnState.connectionStartTime ?: run {
            timer.value = "00:00:00"
            return@LaunchedEffect
        }

        while (vpnState.isConnected) {
            // Elapsed time is recomputed from the wall clock on each tick, so a late delay does
            // not make the display drift; for example, 3725 seconds gives 1 hour, 2 minutes and 5
            // seconds, shown as 01:02:05.
            val elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000
            val seconds = elapsedSeconds % 60
            val minutes = (elapsedSeconds / 60) % 60
            // Hours are not wrapped, and %02d only sets a minimum width, so exactly 100 hours
            // shows as 100:00:00.
            val hours = elapsedSeconds / 60 / 60
            timer.value = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
            // The loop stops when isConnected turns false, and the effect is cancelled at this
            // suspension point when a key changes or the screen leaves composition.
            delay(1000)
        }
    }

    // Country selected from dropdown
    val selectedCountry by countryManager.selectedCountry.collectAsState()
    
    // Log selected country for debugging
    LaunchedEffect(selectedCountry) {
        // This only writes a log line; the country shown on screen is read straight from the
        // collected flow.
        selectedCountry?.let {
            Log.d("HomeScreen", "Selected country: ${it.countryName}, Region: ${it.region}, Status: ${it.status}")
        } ?: run {
            Log.d("HomeScreen", "No country selected")
        }
    }

    // Error dialog state
    val showErrorDialog = remember { mutableStateOf(false) }

    // Show error dialog when VPN state has error
    LaunchedEffect(vpnState.error) {
        // Any non-null error opens the dialog, and a null error, such as after clearError, closes
        // it.
        showErrorDialog.value = vpnState.error != null
    }

    // Current IP state
    val currentIp = remember { mutableStateOf("---") }

    // Load current IP address
    LaunchedEffect(vpnState.isConnected) {
        // The load runs in the effect's scope, so a later change of isConnected cancels a load
        // that is still running and an older answer cannot overwrite a newer one.
        currentIp.value = loadCurrentIp(vpnState.isConnected)
    }

    // The scroll state is remembered here and passed down, so the scroll position survives
    // recomposition of HomeContent.
    val scrollState = rememberScrollState()

    Scaffold(

        topBar = {

            // Top header
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Logo with label
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.im_uin_logo),
                            contentDescription = "App Logo",
                            modifier = Modifier.size(36.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "UI Network",
                            color = primaryOrange,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Timer display
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            text = strings.time,
                            color = darkGrey,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Shows the value written by the timer effect; reading timer.value here
                        // recomposes the header each second while connected.
                        Text(
                            text = timer.value,
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
                }
            }
        },
        content = { innerPadding ->

            HomeContent(
                scrollState = scrollState,
                strings = strings,
                vpnState = vpnState,
                context = context,
                onRequestVpnPermission = onRequestVpnPermission,
                model = model,
                onConnectClick = onConnectClick,
                selectedCountry = selectedCountry,
                innerPadding = innerPadding
            )
        })

    // Show error dialog
    if (showErrorDialog.value && vpnState.error != null) {AlertDialog(
        onDismissRequest = {
            showErrorDialog.value = false
            model.clearError()
        },
        confirmButton = {
            TextButton(onClick = {
                // Navigate to devices page if device not found
                if (vpnState.error?.contains("Device not found") == true ||
                    vpnState.error?.contains("\u672a\u627e\u5230\u8bbe\u5907") == true) {
                    // A message containing either literal sends the user to the devices page
                    // before the dialog closes.
                    onNavigateToDevices()
                }
                // Cleared after the check above, which reads the error.
                showErrorDialog.value = false
                model.clearError()
            }) {
                Text("OK")
            }
        },
        title = {
            Text(
                text = strings.connectionError,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Text(
                text = if (vpnState.error?.contains("Device not found") == true) {
                    // Only the English literal is swapped for the localized message; any other
                    // error, including the second literal checked in the button, is shown as raw
                    // text.
                    strings.deviceNotFound
                } else {
                    // The dialog is composed only while the error is non-null, so the assertion
                    // holds in this branch.
                    vpnState.error!!
                },
                fontSize = 14.sp
            )
        },
        containerColor = MaterialTheme.colorScheme.surface
    )}
}

/**
 * The Home body: connection status (the live status message while connecting or disconnecting),
 * the selected country (auto-match when none; a tap opens Countries), the IP address and the
 * connect / disconnect button. The button asks for VPN permission first when Android has not
 * granted it yet.
 */
@Composable
fun HomeContent(
    scrollState: ScrollState,
    strings: Strings,
    vpnState: VpnState,
    context: Context,
    onRequestVpnPermission: (Intent) -> Unit,
    model: VpnViewModel,
    onConnectClick: () -> Unit,
    selectedCountry: Country?,
    innerPadding: PaddingValues
) {
    // innerPadding is applied before verticalScroll, so the scrolling area sits below the top bar,
    // while the horizontal padding after it insets the content inside the scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(scrollState)
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(text = strings.connectionStatus, color = darkGrey, fontSize = 14.sp)
        Text(
            // statusMessage is set only while connecting or disconnecting.
            text = vpnState.statusMessage ?: if (vpnState.isConnected) strings.connected else strings.disconnected,
            color = if (vpnState.isConnected) primaryOrange else Color.Black,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )

        // clickable comes before padding, so a tap anywhere on the card, padding included, opens
        // the country picker through onConnectClick.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(lightGrey, RoundedCornerShape(12.dp))
                .clickable { onConnectClick() }
                .padding(16.dp)
        ) {
            Text(text = strings.selectCountry, color = darkGrey, fontSize = 14.sp)
            Text(
                text = selectedCountry?.countryName ?: strings.autoMatch,
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(lightGrey, RoundedCornerShape(12.dp))
                .padding(16.dp)
        ) {
            Text(text = strings.ipAddress, color = darkGrey, fontSize = 14.sp)
            // Shows the IP from the model's state, with --- when it has none.
            Text(
                text = vpnState.currentIp ?: "---",
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // The button is disabled while a connect or disconnect is in progress, so repeated taps
        // cannot start a second toggle. It turns red while connected to mark the disconnect
        // action.
        Button(
            onClick = {
                // prepare returns the system consent intent until the user has allowed this app's
                // VPN, and null afterwards.
                val permissionIntent = VpnService.prepare(context)
                if (permissionIntent != null) {
                    // Only the consent flow starts on this tap; toggleVpn is not called from this
                    // branch.
                    onRequestVpnPermission(permissionIntent)
                } else {
                    // Permission is already held, so the tap goes straight to the model.
                    model.toggleVpn()
                }
            },
            enabled = !vpnState.isConnecting && !vpnState.isDisconnecting,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (vpnState.isConnected) dangerRed else primaryOrange
            ),
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            Text(
                text = if (vpnState.isConnected) strings.disconnect else strings.connect,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Fetches the IP address the outside world sees; "---" when the lookup fails.
 */
suspend fun loadCurrentIp(isConnected: Boolean): String {
    // isConnected is used only in this log line; the lookup is the same either way.
    Log.d("HomeScreen", "Loading current IP (connected=$isConnected)")
    // --- replaces a null lookup result.
    return IpChecker.getCurrentIp()?.ip ?: "---"
}
