/*
 * Draws a full-width footer row of two logo images separated by a small grey dot, flanked by thin
 * grey lines that stretch to fill the remaining width.
 */
package vc.uincubator.uin.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import vc.uincubator.uin.R
import vc.uincubator.uin.ui.theme.lightGrey

@Composable
fun UIICAndUIChatLogo() {
    // The 12dp spacing applies between every child, so there are four gaps around the five
    // children.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This line and the one at the end both have weight 1f, so they split the width left after
        // the images, dot and gaps equally, which keeps the logos centered.
        Box(modifier = Modifier
            .height(.5.dp)
            .weight(1f)
            .background(lightGrey)) { }
        // Only the height is fixed, so the width follows the drawable's aspect ratio.
        Image(
            painter = painterResource(R.drawable.im_uiic),
            contentDescription = "UIIC Logo",
            modifier = Modifier
                .height(20.dp)
        )
        // A CircleShape background on a 4dp square renders as a round dot.
        Box(modifier = Modifier
            .background(lightGrey,CircleShape)
            .size(4.dp)){ }

        Image(
            painter = painterResource(R.drawable.im_uichat_logo),
            contentDescription = "UIChat Logo",
            modifier = Modifier
                .height(20.dp)
        )
        Box(modifier = Modifier
            .height(.5.dp)
            .weight(1f)
            .background(lightGrey)){ }
    }
}
