/*
 * Builds the Contact Us route by wiring two tap handlers into ContactUsScreen. Each handler
 * records an analytics event on a background coroutine, then opens a uichat deep link for a fixed
 * username, and shows a toast if the link cannot be opened. The two handlers differ only in their
 * tracking call and username.
 */
package vc.uincubator.uin.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLEncoder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import vc.uincubator.uin.data.repository.AnalyticsRepository
import vc.uincubator.uin.localization.Strings
import vc.uincubator.uin.ui.screens.ContactUsScreen

/**
 * Content composable for the Contact Us screen route
 */
class ContactUsContent(
    private val navController: NavHostController,
    private val context: Context,
    private val strings: Strings
) {
    /**
     * Build the Contact Us screen content
     */
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // This lambda is recreated on every recomposition, and each tap builds a new
        // AnalyticsRepository from the stored context.
        val onOfficialTapped: () -> Unit = {
            val analyticsRepository = AnalyticsRepository(context)
            GlobalScope.launch {
                // Launching in GlobalScope means tracking is not tied to this composable and does
                // not hold up opening the link below.
                analyticsRepository.trackContactOfficialTapped()
            }
            
            // Open the uichat deep link with URL encoding
            val encodedUsername = URLEncoder.encode("HelpdeskPrimary", "UTF-8")
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // URLEncoder uses form encoding, so a letters-only name like this one passes
                // through unchanged, while a space would become "+".
                data = Uri.parse("uichat://uin-message?username=$encodedUsername")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            try {
                // Android requires NEW_TASK when the context is not an Activity. This call throws
                // when no app handles the uichat scheme, and catching Exception turns any launch
                // failure into the toast.
                context.startActivity(intent)
            } catch (e: Exception) {
                // Show a toast if the link can't be opened
                Toast.makeText(
                    context,
                    strings.uichatNotFound,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        
        // Same flow as onOfficialTapped, with its own tracking event and a different username.
        val onUinOfficialTapped: () -> Unit = {
            val analyticsRepository = AnalyticsRepository(context)
            GlobalScope.launch {
                analyticsRepository.trackContactUINOfficialTapped()
            }
            
            // Open the uichat deep link with URL encoding
            val encodedUsername = URLEncoder.encode("HelpdeskSecondary", "UTF-8")
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("uichat://uin-message?username=$encodedUsername")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                // Show a toast if the link can't be opened
                Toast.makeText(
                    context,
                    strings.uichatNotFound,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        
        ContactUsScreen(
            navController = navController,
            onOfficialTapped = onOfficialTapped,
            onUinOfficialTapped = onUinOfficialTapped
        )
    }
}
