/*
 * Renders the settings screen and carries out the actions it offers: showing the device count,
 * changing the language, opening the FAQ and logging out. SettingsScreen creates its token,
 * device, country and selected-country helpers once per composition and loads the device count a
 * single time when the screen opens. Choosing a language updates the localization, clears both
 * country caches, then runs syncLanguage, which refetches countries in that language and refreshes
 * the stored selection. Logout shows a blocking overlay while performLogout stops the VPN, waits
 * for it to settle, and only then clears the token and calls onLogout.
 */
package vc.uincubator.uin.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import vc.uincubator.uin.R
import vc.uincubator.uin.data.CountriesCache
import vc.uincubator.uin.data.SelectedCountryManager
import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.data.repository.AnalyticsRepository
import vc.uincubator.uin.data.repository.CountriesRepository
import vc.uincubator.uin.data.repository.DeviceRepository
import vc.uincubator.uin.localization.Language
import vc.uincubator.uin.localization.LocalLocalization
import vc.uincubator.uin.localization.rememberStrings
import vc.uincubator.uin.ui.components.UIICAndUIChatLogo
import vc.uincubator.uin.ui.theme.darkGrey
import vc.uincubator.uin.ui.theme.dangerRed
import vc.uincubator.uin.ui.theme.lightGrey
import vc.uincubator.uin.vpn.VpnState
import vc.uincubator.uin.vpn.VpnViewModel

/**
 * When model is null, vpnState is also null, so logout skips the VPN step and the overlay always
 * shows the logging-out text.
 */
@Composable
fun SettingsScreen(
  onLogout: () -> Unit,
  model: VpnViewModel? = null,
  navController: NavController
) {
  val strings = rememberStrings()
  val localization = LocalLocalization.current
  val showLanguageDialog = remember { mutableStateOf(false) }

  val context = LocalContext.current
  // remember keeps each helper for the life of this composition, so recompositions reuse them and
  // no new repositories are built; context is the one read on the first composition.
  val tokenManager = remember { TokenManager(context) }
  val deviceRepository = remember { DeviceRepository() }
  val countriesRepository = remember { CountriesRepository() }
  val cache = remember { CountriesCache(context) }
  val selectedCountryManager = remember { SelectedCountryManager.getInstance(context) }
  val isLoggingOut = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  // collectAsState subscribes to the VPN state, so the overlay text recomposes as the connection
  // moves from connected to disconnecting to stopped.
  val vpnState = model?.vpnState?.collectAsState()

  // Track device count state
  val deviceCount = remember { mutableStateOf<Int?>(null) }

  // Load device status on screen open
  LaunchedEffect(Unit) {
    // If either the user id or the token is missing, no request is made and deviceCount stays
    // null, which the Devices row shows as "--".
    val userId = tokenManager.getUserId()
    val token = tokenManager.getToken()

    if (userId != null && token != null) {
      deviceRepository.getDeviceStatus(userId, token)
        .onSuccess { status ->
          deviceCount.value = status.deviceCount
        }
        .onFailure {
          // A failed lookup resets the count to null so the subtitle falls back to "--" and does
          // not keep a stale number.
          deviceCount.value = null
        }
    }
  }

  // The weighted Spacer near the end of this Column takes all spare height, which pins the logo to
  // the bottom above its 20dp padding.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(MaterialTheme.colorScheme.background)
  ) {
    // Profile section
    ProfileSection()

    // Devices
    SettingsMenuItem(
      icon = R.drawable.ic_device,
      title = strings.devices,
      subtitle = deviceCount.value?.toString() ?: "--",
      onClick = {
        navController.navigate("devices")
      }
    )

    // Language selector
    SettingsMenuItem(
      icon = R.drawable.ic_globe_simple,
      title = strings.language,
      subtitle = localization.currentLanguage.value.displayName,
      onClick = {
        showLanguageDialog.value = true
      }
    )

    // About us
    SettingsMenuItem(
      icon = R.drawable.ic_info,
      title = strings.aboutUs,
      onClick = {
        navController.navigate("about_us")
      }
    )

    // FAQ
    SettingsMenuItem(
      icon = R.drawable.ic_faq,
      title = strings.faq,
      onClick = {
        scope.launch {
          // Tracking runs in its own coroutine, so the navigation below happens right away without
          // waiting for the analytics call.
          trackFaqOpen(context)
        }
        val title = strings.faq
        val faqUrl =
          Uri.encode("https://assets.example/help/faq.html")
        navController.navigate(
          "webview?url=$faqUrl&title=${
            Uri.encode(
              title
            )
          }"
        )
      }
    )

    // Version
    SettingsMenuItem(
      icon = R.drawable.ic_info,
      title = strings.version,
      subtitle = "v0.1.8 Build #21",
      onClick = { },
      showChevron = false
    )

    // Logout
    SettingsMenuItem(
      icon = R.drawable.ic_logout,
      title = strings.logout,
      titleColor = dangerRed,
      iconColor = dangerRed,
      onClick = {
        isLoggingOut.value = true
        scope.launch {
          // isLoggingOut is set before the coroutine starts, so the overlay covers the screen for
          // the whole VPN shutdown wait.
          performLogout(
            vpnState = vpnState,
            model = model,
            tokenManager = tokenManager,
            onLogout = onLogout
          )
        }
      },
      showChevron = false
    )

    Spacer(modifier = Modifier.weight(1f))

    // Logo at the bottom

    Box(
      modifier = Modifier.padding(bottom = 20.dp)
    ) {
      UIICAndUIChatLogo()
    }
  }

  // Language selection dialog
  if (showLanguageDialog.value) {
    // The caches are cleared synchronously before the sync starts, so later reads cannot return
    // country names in the old language; the dialog closes at once without waiting for the
    // refetch.
    LanguageSelectionDialog(
      currentLanguage = localization.currentLanguage.value,
      onLanguageSelected = { language ->
        localization.setLanguage(language)

        cache.clearCache()
        countriesRepository.clearCache()

        scope.launch {
          // The coroutine belongs to the screen's scope, so leaving the screen cancels an
          // unfinished sync.
          syncLanguage(
            tokenManager = tokenManager,
            selectedCountryManager = selectedCountryManager,
            countriesRepository = countriesRepository,
            language = language
          )
        }

        showLanguageDialog.value = false
      },
      onDismiss = { showLanguageDialog.value = false }
    )
  }

  // Full screen overlay during logout
  if (isLoggingOut.value) {
    // Declared after the Column, the overlay is drawn on top of the whole screen and dims it with
    // 70% black.
    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.7f))
        .clickable(enabled = false) { },
      contentAlignment = Alignment.Center
    ) {
      Surface(
        modifier = Modifier.padding(48.dp),
        shape = MaterialTheme.shapes.medium,
        color = Color.White
      ) {
        Column(
          modifier = Modifier.padding(24.dp),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally
        ) {
          CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = MaterialTheme.colorScheme.primary
          )
          Spacer(modifier = Modifier.height(16.dp))
          Text(
            text = if (vpnState?.value?.isConnected == true || vpnState?.value?.isDisconnecting == true) {
              strings.disconnectingVpn
            } else {
              strings.loggingOut
            },
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
          )
        }
      }
    }
  }
}

/**
 * A new AnalyticsRepository is built for each FAQ tap.
 */
private suspend fun trackFaqOpen(context: Context) {
  AnalyticsRepository(context).trackFAQTapped()
}

/**
 * The VPN is stopped only if it is connected at the moment of the tap. The function then suspends
 * on the first state that is neither connected nor disconnecting, so the token is cleared only
 * after the tunnel is down, and onLogout always runs last.
 */
private suspend fun performLogout(
  vpnState: State<VpnState>?,
  model: VpnViewModel?,
  tokenManager: TokenManager,
  onLogout: () -> Unit
) {
  // Stop the VPN before the session is cleared
  if (vpnState?.value?.isConnected == true) {
    model?.stopVpnService()
    model?.vpnState?.first { !it.isConnected && !it.isDisconnecting }
  }
  tokenManager.clearToken()
  onLogout()
}

/**
 * Returns without doing anything when the token or the user id is missing (the token is checked
 * first). On success, it looks for the country whose region equals the stored selected region and
 * passes it to the manager, so the selection takes on the new language's data. If no country
 * matches or the request fails, the current selection is left unchanged.
 */
private suspend fun syncLanguage(
  tokenManager: TokenManager,
  selectedCountryManager: SelectedCountryManager,
  countriesRepository: CountriesRepository,
  language: Language
) {
  val token = tokenManager.getToken() ?: return
  countriesRepository.getCountries(tokenManager.getUserId() ?: return, token, language.code)
    .onSuccess { countries ->
      countries.find { it.region == selectedCountryManager.getSelectedRegion() }?.let(selectedCountryManager::updateSelectedCountry)
    }
}

/**
 * Shows a fixed profile header with a generic avatar and the localized user label; it takes no
 * user data.
 */
@Composable
private fun ProfileSection() {
  val strings = rememberStrings()

  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(MaterialTheme.colorScheme.surface)
      .padding(24.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start
  ) {
    // Avatar (circular placeholder)
    Box(
      modifier = Modifier
        .size(56.dp)
        .clip(CircleShape)
        .background(Color(0xFFE0E0E0)),
      contentAlignment = Alignment.Center
    ) {
      // The 40dp icon sits inside a 56dp circle clipped by CircleShape, which leaves an even grey
      // ring around it.
      Icon(
        painter = painterResource(id = R.drawable.ic_user),
        contentDescription = "Profile",
        modifier = Modifier.size(40.dp),
        tint = Color(0xFF757575)
      )
    }

    Spacer(modifier = Modifier.width(16.dp))

    // Name and subtitle
    Column {
      Text(
        text = strings.uinUser,
        color = Color.Black,
        fontSize = 16.sp,
        fontWeight = FontWeight.ExtraBold
      )

      Text(
        text = "",
        color = darkGrey,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
      )
    }
  }
}

/**
 * The title's weight(1f) fills the free width, pushing the subtitle and chevron to the trailing
 * edge. The whole row is clickable even when onClick does nothing, as in the Version row.
 */
@Composable
private fun SettingsMenuItem(
  icon: Int,
  title: String,
  subtitle: String? = null,
  titleColor: Color = MaterialTheme.colorScheme.onSurface,
  iconColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
  onClick: () -> Unit,
  showChevron: Boolean = true
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 16.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Icon(
      painter = painterResource(id = icon),
      contentDescription = null,
      modifier = Modifier.size(24.dp),
      tint = iconColor
    )

    Spacer(modifier = Modifier.width(16.dp))

    Text(
      text = title,
      modifier = Modifier.weight(1f),
      color = titleColor,
      fontSize = 16.sp
    )

    // A null subtitle drops both the text and its 8dp gap, so the chevron sits right against the
    // title area.
    if (subtitle != null) {
      Text(
        text = subtitle,
        color = darkGrey,
        fontSize = 14.sp
      )
      Spacer(modifier = Modifier.width(8.dp))
    }

    if (showChevron) {
      Icon(
        painter = painterResource(id = R.drawable.ic_chevron),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = lightGrey
      )
    }
  }
}

/**
 * Shows one row per Language constant, in declaration order, and marks the current language with a
 * selected radio button. Tapping either the row or the radio button calls onLanguageSelected, even
 * for the language already in use, so the caller still clears its caches and resyncs.
 */
@Composable
private fun LanguageSelectionDialog(
  currentLanguage: Language,
  onLanguageSelected: (Language) -> Unit,
  onDismiss: () -> Unit
) {
  val strings = rememberStrings()

  AlertDialog(
    onDismissRequest = onDismiss,
    title = {
      Text(
        text = strings.language,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
      )
    },
    text = {
      Column {
        Language.values().forEach { language ->
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .clickable { onLanguageSelected(language) }
              .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            RadioButton(
              selected = language == currentLanguage,
              onClick = { onLanguageSelected(language) }
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
              text = language.displayName,
              fontSize = 16.sp
            )
          }
        }
      }
    },
    confirmButton = {
      TextButton(onClick = onDismiss) {
        // The only button uses the confirm slot but just dismisses the dialog; a selection is made
        // only by tapping a language row.
        Text(text = strings.cancel)
      }
    }
  )
}
