/*
 * Building blocks of the country picker: a header, list items, the dialog's confirm button and its
 * cancel label. They share two MutableStates owned by the caller. countryToConfirm holds the
 * pending choice, where null means auto-match, and showConfirmDialog opens the dialog. The header
 * and the items only write these two states. SwitchServerConfirmButton reads the pending choice,
 * stores it through SelectedCountryManager and resets both states. It then either asks for VPN
 * permission or sets isConnecting and calls onToggleVpn.
 */
package vc.uincubator.uin.ui.screens

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vc.uincubator.uin.data.SelectedCountryManager
import vc.uincubator.uin.data.model.Country
import vc.uincubator.uin.data.repository.AnalyticsRepository
import vc.uincubator.uin.localization.Strings
import vc.uincubator.uin.ui.theme.dangerRed
import vc.uincubator.uin.ui.theme.darkGrey
import vc.uincubator.uin.ui.theme.lightGrey
import vc.uincubator.uin.ui.theme.primaryOrange

/**
 * Header of the country list: the current choice (a country, or auto-match when none is stored)
 * and the way back to auto-match. Choosing auto-match opens the confirm dialog with a null country.
 */
@Composable
fun CountrySelectionHeader(
    countryToConfirm: MutableState<Country?>,
    showConfirmDialog: MutableState<Boolean>,
    selectedCountry: Country?,
    strings: Strings
) {
    // The card and the text button share this lambda, so both open the dialog with a null pending
    // choice, which the confirm button treats as auto-match.
    val onAutoMatch = {
        countryToConfirm.value = null
        showConfirmDialog.value = true
    }
    // disabledContainerColor matches the enabled white, so disabling the card changes only whether
    // it can be tapped, not how it looks.
    Card(
        onClick = onAutoMatch,
        // With a country chosen, only the auto-match button below offers auto-match.
        enabled = selectedCountry == null,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White, disabledContainerColor = Color.White),
        border = BorderStroke(1.dp, primaryOrange)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A globe icon stands for auto-match; otherwise the chosen country's flag text is
            // shown.
            if (selectedCountry == null) {
                Icon(Icons.Default.Public, contentDescription = null, tint = primaryOrange)
            } else {
                Text(text = selectedCountry.flag, fontSize = 24.sp)
            }
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = selectedCountry?.countryName ?: strings.autoMatch,
                modifier = Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = Color.Black
            )
            // With auto-match active, a check mark is shown. With a country chosen, the card is
            // disabled, so the button here is the only tap target.
            if (selectedCountry == null) {
                Icon(Icons.Default.CheckCircle, contentDescription = null, tint = primaryOrange)
            } else {
                TextButton(onClick = onAutoMatch) {
                    Text(text = strings.autoMatch, color = primaryOrange)
                }
            }
        }
    }
}

/**
 * One country of the list (flag, name, status); the selected one is marked. Tapping it opens the
 * confirm dialog for that country.
 */
@Composable
fun CountryItem(
    countries: List<Country>,
    index: Int,
    countryToConfirm: MutableState<Country?>,
    showConfirmDialog: MutableState<Boolean>,
    selectedCountry: Country?,
    strings: Strings
) {
    // index must lie within countries; an index out of range throws IndexOutOfBoundsException.
    val country = countries[index]
    // Selection is matched by region rather than object equality, so a freshly loaded Country with
    // the stored region still shows as selected.
    val isSelected = selectedCountry?.region == country.region
    Card(
        onClick = {
            countryToConfirm.value = country
            showConfirmDialog.value = true
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, if (isSelected) primaryOrange else lightGrey)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = country.flag, fontSize = 24.sp)
            Spacer(modifier = Modifier.width(12.dp))
            // The status turns red only when it exactly equals the localized under-maintenance
            // text; any other status stays grey.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = country.countryName, fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Color.Black)
                // The server sends the status in the request's language.
                country.status?.let { status ->
                    Text(
                        text = status,
                        fontSize = 13.sp,
                        color = if (status == strings.underMaintenance) dangerRed else darkGrey
                    )
                }
            }
            if (isSelected) {
                Icon(Icons.Default.CheckCircle, contentDescription = null, tint = primaryOrange)
            }
        }
    }
}

/**
 * Confirms the switch: stores the choice (auto-match clears it), sends the analytics event, then
 * asks for VPN permission if it is still missing, or starts the switch and shows the connecting
 * dialog.
 */
@Composable
fun SwitchServerConfirmButton(
    context: Context,
    scope: CoroutineScope,
    selectedCountryManager: SelectedCountryManager,
    onRequestVpnPermission: (Intent) -> Unit,
    onToggleVpn: () -> Unit,
    showConfirmDialog: MutableState<Boolean>,
    isConnecting: MutableState<Boolean>,
    countryToConfirm: MutableState<Country?>,
    strings: Strings
) {
    TextButton(
        onClick = {
            val country = countryToConfirm.value
            if (country != null) {
                // The choice is stored before the permission check, so it is kept even if the user
                // then refuses the VPN permission.
                selectedCountryManager.setSelectedCountry(country)
            } else {
                selectedCountryManager.clearSelectedCountry()
            }
            scope.launch {
                // A new AnalyticsRepository is created on each tap. The event runs in the caller's
                // scope, and the steps below do not wait for it.
                val analytics = AnalyticsRepository(context)
                if (country != null) analytics.trackCountrySelected(country.countryName) else analytics.trackAutoMatchSelected()
            }
            showConfirmDialog.value = false
            countryToConfirm.value = null

            // prepare gives an Intent while the user has not yet allowed this app's VPN.
            val permissionIntent = VpnService.prepare(context)
            if (permissionIntent != null) {
                // On this path, isConnecting is not set and onToggleVpn is not called; only the
                // permission intent is handed on.
                onRequestVpnPermission(permissionIntent)
            } else {
                // isConnecting is set before onToggleVpn, so the button disables at once and a
                // second tap cannot start another switch.
                isConnecting.value = true
                onToggleVpn()
            }
        },
        enabled = !isConnecting.value
    ) {
        Text(text = strings.confirm, color = primaryOrange, fontWeight = FontWeight.Bold)
    }
}

/** Text of the confirm dialog's cancel button. */
@Composable
fun CancelLabel(strings: Strings) {
    Text(text = strings.cancel)
}
