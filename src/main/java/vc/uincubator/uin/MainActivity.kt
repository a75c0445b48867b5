/*
 * Hosts the Compose UI and turns incoming intents into DeeplinkData for AppNavigation. onCreate
 * parses the launch intent before building the content tree, and onNewIntent parses later intents
 * into the same state. AppNavigation asks for VPN permission through onRequestVpnPermission, which
 * stores the success callback and then launches the system dialog. The launcher's result runs that
 * callback only on RESULT_OK and then clears it. Only one pending callback is kept, so a second
 * request made before the first result replaces it.
 */
package vc.uincubator.uin

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import vc.uincubator.uin.localization.LocalizationManager
import vc.uincubator.uin.localization.ProvideLocalization
import vc.uincubator.uin.navigation.AppNavigation

class MainActivity : ComponentActivity() {

    // The latest deep link; onNewIntent replaces it so AppNavigation's LaunchedEffect(data) runs again.
    private val deeplink = mutableStateOf<DeeplinkData?>(null)

    // Run once the user allows the VPN in the system dialog.
    private var onVpnPermissionGranted: (() -> Unit)? = null

    /**
     * This is a property initializer, so the launcher is registered while the activity is
     * constructed, before it starts, as the Activity Result API requires.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) onVpnPermissionGranted?.invoke()
            // The callback is cleared on every result, granted or denied, so a refused dialog
            // leaves nothing behind to run on a later result.
            onVpnPermissionGranted = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent so that the first composition already sees a launch deep
        // link. The value is null when the intent has no data URI or the URI has no host.
        deeplink.value = intent.toDeeplinkData()
        setContent {
            val localizationManager = remember { LocalizationManager(applicationContext) }
            ProvideLocalization(localizationManager) {
                MaterialTheme {
                    Surface {
                        // Reading deeplink.value inside composition subscribes this content to the
                        // state, so a new link recomposes AppNavigation with it.
                        AppNavigation(
                            onRequestVpnPermission = ::onRequestVpnPermission,
                            data = deeplink.value
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without a usable link leaves the current deep link unchanged instead of
        // clearing it.
        intent.toDeeplinkData()?.let { deeplink.value = it }
    }

    private fun onRequestVpnPermission(intent: Intent, onGranted: () -> Unit) {
        onVpnPermissionGranted = onGranted
        vpnPermissionLauncher.launch(intent)
    }

    private fun Intent?.toDeeplinkData(): DeeplinkData? {
        val uri = this?.data ?: return null
        val host = uri.host ?: return null
        // For example, host open with query id=7 gives DeeplinkData("open", {id=7}). A null value
        // from getQueryParameter becomes "". For a repeated name, only the first value is kept.
        return DeeplinkData(host, uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() })
    }
}
