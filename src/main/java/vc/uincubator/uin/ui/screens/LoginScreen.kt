/*
 * Draws the login screen from two LoginViewModel StateFlows collected as Compose state. isLoading
 * shows a spinner under the button, and a non-null error shows a red message. The button only
 * calls onOpenUichat; the screen never writes to the view model. The loading and error values
 * therefore change only through that callback's path and the view model itself.
 */
package vc.uincubator.uin.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vc.uincubator.uin.R
import vc.uincubator.uin.localization.rememberStrings
import vc.uincubator.uin.ui.components.UIICAndUIChatLogo
import vc.uincubator.uin.ui.theme.dangerRed
import vc.uincubator.uin.ui.theme.darkGrey
import vc.uincubator.uin.ui.theme.primaryOrange
import vc.uincubator.uin.ui.viewmodels.LoginViewModel

/**
 * Logo, title and subtitle, and the button that starts the UIChat login, with a spinner below it
 * while the login loads. The button stays tappable, so a login abandoned in UIChat can be retried.
 */
@Composable
fun LoginScreen(
    onOpenUichat: () -> Unit,
    loginViewModel: LoginViewModel
) {
    val strings = rememberStrings()
    // collectAsState recomposes the screen on each new value. Both flows are read independently,
    // so the spinner and the error can show at the same time.
    val isLoading by loginViewModel.isLoading.collectAsState()
    val error by loginViewModel.error.collectAsState()

    // The outer column splits the height: the weighted inner column takes everything the bottom
    // logo does not use.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Arrangement.Center centres the content vertically within the space the weight gives it.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.im_uin_logo),
                contentDescription = strings.appName,
                modifier = Modifier.size(96.dp)
            )
            Spacer(modifier = Modifier.height(32.dp))
            Text(
                text = strings.secureInternetTitle,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = strings.secureInternetSubtitle,
                fontSize = 14.sp,
                color = darkGrey,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(40.dp))
            // The button fills the width left after the column's 24dp side padding, at a fixed
            // 52dp height.
            Button(
                onClick = onOpenUichat,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryOrange)
            ) {
                Text(text = strings.loginWithUIChat, fontSize = 16.sp, color = Color.White)
            }
            // The spacer sits inside this branch so that no gap remains when nothing is loading.
            if (isLoading) {
                Spacer(modifier = Modifier.height(16.dp))
                CircularProgressIndicator(color = primaryOrange)
            }
            // The message gets the localized error word as a prefix, for example "Error: timeout".
            error?.let {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "${strings.error}: $it",
                    fontSize = 14.sp,
                    color = dangerRed,
                    textAlign = TextAlign.Center
                )
            }
        }
        // The logo sits outside the weighted column, so it stays at the bottom edge below the
        // centred content.
        UIICAndUIChatLogo()
    }
}
