/*
 * Shows the About screen: the logo, the app name and installed version, then five tappable rows.
 * The web rows navigate to the webview route with the URL and title passed as encoded query
 * arguments. The email row starts a SENDTO intent, and the contact row navigates to its own route.
 * The website and email rows first launch an analytics event in the screen's coroutine scope
 * without waiting for it, so the page or mail app opens right away.
 */
package vc.uincubator.uin.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import vc.uincubator.uin.R
import vc.uincubator.uin.data.repository.AnalyticsRepository
import vc.uincubator.uin.localization.rememberStrings
import vc.uincubator.uin.ui.theme.darkGrey
import vc.uincubator.uin.ui.theme.lightGrey

/**
 * App name and version, then one row per link: the web pages open in the webview dialog, the
 * email row hands a mailto: link to the mail app, and contact us opens its own dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutUsScreen(navController: NavController) {
    val context = LocalContext.current
    val strings = rememberStrings()
    val scope = rememberCoroutineScope()
    // remember keeps one AnalyticsRepository for as long as this screen stays in composition,
    // instead of creating one on every recomposition.
    val analyticsRepository = remember { AnalyticsRepository(context) }
    // The version is read from the package manager once and cached by remember. Flags 0 asks only
    // for basic package information.
    val versionName = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }

    // Uri.encode escapes characters such as & and = in the URL and title, so they cannot split the
    // route's query. For example, a page URL holding ?a=1&b=2 arrives whole as the single url
    // argument.
    fun openWebView(url: String, title: String) {
        navController.navigate(
            "webview?url=${Uri.encode(url)}&title=${Uri.encode(title)}"
        )
    }

    // The top bar's back action pops this screen off the navigation back stack.
    Scaffold(
        topBar = { DialogTopBar(strings.aboutUs, strings.back) { navController.popBackStack() } },
        containerColor = Color.White
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.im_uin_logo),
                    contentDescription = strings.appName,
                    modifier = Modifier.size(72.dp)
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = strings.appName, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // This reads, for example, "Version v1.2.3" when strings.appVersion is Version and
                // versionName is 1.2.3.
                Text(text = "${strings.appVersion} v$versionName", color = darkGrey, fontSize = 14.sp)
            }

            AboutUsRow(strings.officialWebsite) {
                // The event is fire-and-forget: navigation happens straight after the launch, not
                // after the event has been sent.
                scope.launch { analyticsRepository.trackOfficialWebsiteTapped() }
                openWebView("https://assets.example/", strings.officialWebsite)
            }
            AboutUsRow(strings.contactEmail) {
                scope.launch { analyticsRepository.trackContactEmailTapped() }
                // Without a mail app nothing opens; there is no text for that case.
                try {
                    // ACTION_SENDTO with a mailto: URI matches only email apps. startActivity
                    // throws ActivityNotFoundException when no such app is installed.
                    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@assets.example")))
                } catch (e: Exception) {
                }
            }
            AboutUsRow(strings.termsOfService) {
                openWebView("https://assets.example/help/terms.html", strings.termsOfService)
            }
            AboutUsRow(strings.privacyPolicy) {
                openWebView("https://assets.example/help/privacy.html", strings.privacyPolicy)
            }
            AboutUsRow(strings.contactUs) {
                // Unlike the website and email rows, this row and the two policy rows send no
                // analytics event.
                navController.navigate("contact_us")
            }
        }
    }
}

@Composable
private fun AboutUsRow(title: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area around the text also responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the width the chevron leaves free, which pushes the icon
        // to the right edge.
        Text(text = title, modifier = Modifier.weight(1f), fontSize = 16.sp)
        // The chevron is decorative, so it has a null description and the title text labels the
        // row.
        Icon(
            painter = painterResource(id = R.drawable.ic_chevron),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = lightGrey
        )
    }
}
