/*
 * Lists the two official UIChat accounts as rows that share a logo and a chevron, followed by a
 * note built from three localized pieces. Apart from back, the screen does no navigation or
 * linking of its own. Each row tap calls a callback passed in by the caller, so the caller decides
 * what a tap opens.
 */
package vc.uincubator.uin.ui.screens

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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import vc.uincubator.uin.R
import vc.uincubator.uin.localization.rememberStrings
import vc.uincubator.uin.ui.theme.darkGrey
import vc.uincubator.uin.ui.theme.lightGrey
import vc.uincubator.uin.ui.theme.primaryOrange

/**
 * The two official UIChat accounts, each row calling its callback, and the note that names the
 * customer service account for fast problem resolution.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactUsScreen(
    navController: NavController,
    onOfficialTapped: () -> Unit,
    onUinOfficialTapped: () -> Unit
) {
    val strings = rememberStrings()

    // The back arrow in the top bar pops this screen off the back stack.
    Scaffold(
        topBar = { DialogTopBar(strings.contactUs, strings.back) { navController.popBackStack() } },
        containerColor = Color.White
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // The first row calls onOfficialTapped and the second calls onUinOfficialTapped. The
            // second row's account is the one named again in the note below.
            ContactUsRow(strings.officialUIChatAccount, onOfficialTapped)
            ContactUsRow(strings.officialUIChatCustomerService, onUinOfficialTapped)
            Spacer(modifier = Modifier.height(16.dp))
            // Prefix, highlighted account name, suffix: one sentence in every language.
            Text(
                text = buildAnnotatedString {
                    append(strings.fastProblemResolutionPrefix)
                    // Only the account name is orange and bold. The prefix and suffix keep the
                    // Text's darkGrey colour and 13sp size.
                    withStyle(SpanStyle(color = primaryOrange, fontWeight = FontWeight.Bold)) {
                        append(strings.officialUIChatCustomerServiceHighlight)
                    }
                    // Nothing is inserted between the three pieces, so any spacing must be part of
                    // the localized strings. For example, prefix "Contact ", highlight "Support"
                    // and suffix " for help" read as "Contact Support for help".
                    append(strings.fastProblemResolutionSuffix)
                },
                modifier = Modifier.padding(horizontal = 16.dp),
                color = darkGrey,
                fontSize = 13.sp
            )
        }
    }
}

@Composable
private fun ContactUsRow(title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the logo's height is fixed at 20dp; its width comes from the image itself. It is
        // decorative, so it has no description.
        Image(
            painter = painterResource(R.drawable.im_uichat_logo),
            contentDescription = null,
            modifier = Modifier.height(20.dp)
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) lets the title take the remaining width between the logo and the chevron.
        Text(text = title, modifier = Modifier.weight(1f), fontSize = 16.sp)
        Icon(
            painter = painterResource(id = R.drawable.ic_chevron),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = lightGrey
        )
    }
}
