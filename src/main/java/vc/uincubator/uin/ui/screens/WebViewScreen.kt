/*
 * Shows a web page full-screen: a Scaffold whose top bar is DialogTopBar and whose body is an
 * Android WebView embedded in Compose through AndroidView. The close button pops the navigation
 * back stack, so this screen must have been reached through navController. The WebView is built
 * once in the factory, which installs a plain WebViewClient and then loads the url. DialogTopBar
 * takes its own label and close callback, so other full-screen dialogs can reuse it.
 */
package vc.uincubator.uin.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import vc.uincubator.uin.localization.rememberStrings

/**
 * A page in a WebView under a bar with its title and a close button. Links open inside the view.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebViewScreen(navController: NavController, url: String, title: String) {
    // Localized texts; here only the back label is used.
    val strings = rememberStrings()

    // The close icon gets strings.back as its accessible label, and tapping it removes this screen
    // from the back stack.
    Scaffold(
        topBar = { DialogTopBar(title, strings.back) { navController.popBackStack() } }
    ) { paddingValues ->
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // With no WebViewClient, link clicks would be handed to an outside browser
                    // app; the default client keeps them loading inside this view.
                    webViewClient = WebViewClient()
                    // Runs only when the view is first created, because the factory is not run
                    // again on recomposition.
                    loadUrl(url)
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        )
    }
}

/** The top bar of the app's full-screen dialogs: the title and a close button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DialogTopBar(title: String, closeLabel: String, onClose: () -> Unit) {
    // White bar with black title and icon, whatever the theme's colors are.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onClose) {
                // closeLabel becomes the icon's content description, which screen readers
                // announce.
                Icon(Icons.Default.Close, contentDescription = closeLabel)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.White,
            navigationIconContentColor = Color.Black,
            titleContentColor = Color.Black
        )
    )
}
