/*
 * Shows the signed-in user's bound devices and lets the user bind the phone the app runs on or
 * remove any bound device, each through a confirmation dialog. On first composition it reads the
 * user id and token from TokenManager and asks DeviceRepository for the device status. That result
 * fills the shared Compose state that drives the spinner, the error text, the count line, the
 * device cards and whether the bind button is enabled. The bind and unbind dialogs are opened by
 * flags set from the main list and call the repository inside the screen's coroutine scope. On
 * success they close themselves and rerun the same status refresh so the list reflects the server,
 * and a missing user id or token stops any request before it is sent.
 */
package vc.uincubator.uin.ui.screens

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.BluetoothSearching
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.MobileOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import io.sentry.android.core.SentryLogcatAdapter
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.coroutines.launch
import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.data.model.Device
import vc.uincubator.uin.data.model.DeviceStatusResponse
import vc.uincubator.uin.data.repository.DeviceRepository
import vc.uincubator.uin.localization.rememberStrings
import vc.uincubator.uin.ui.theme.primaryOrange
import vc.uincubator.uin.utils.DeviceUtils

/**
 * All screen state lives in remember blocks here, so it survives recomposition but is rebuilt
 * whenever the screen leaves composition and returns, which also restarts the initial status load.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesScreen(navController: NavController) {
    val context = LocalContext.current
    val strings = rememberStrings()
    // Remembered so the same TokenManager and repository instances are reused across
    // recompositions instead of being constructed again each time state changes.
    val tokenManager = remember { TokenManager(context) }
    val deviceRepository = remember { DeviceRepository() }
    // Scope bound to this composition: coroutines launched from refreshes and dialog buttons are
    // cancelled when the screen leaves composition, so a late repository result does not write
    // into discarded state.
    val coroutineScope = rememberCoroutineScope()

    // 设备 ID
    val deviceId = remember { DeviceUtils.getDeviceId(context) }

    // Last status returned by the server, null until the first successful load; it supplies the
    // device list, the count line, the rebind date and the canAddDevice flag that gates the bind
    // button.
    var deviceStatus by remember { mutableStateOf<DeviceStatusResponse?>(null) }
    // Starts true so the first frame shows the spinner and keeps the bind button disabled until
    // the initial request has finished.
    var isLoading by remember { mutableStateOf(true) }
    // Set on a failed load or when credentials are missing, and shown in red under the list title.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var showBindDialog by remember { mutableStateOf(false) }
    // isBinding and isUnbinding are set while their request runs; when true they disable the
    // dialog buttons, block outside-tap dismissal and swap the confirm label for a small spinner.
    var isBinding by remember { mutableStateOf(false) }
    var showUnbindDialog by remember { mutableStateOf(false) }
    // Device chosen from a card's delete button; the unbind dialog is drawn only while both this
    // and showUnbindDialog are set, and clearing it on cancel or success is part of closing the
    // dialog.
    var deviceToUnbind by remember { mutableStateOf<Device?>(null) }
    var isUnbinding by remember { mutableStateOf(false) }

    // 刷新设备状态的函数
    fun refreshDeviceStatus() {
        // Credentials are read fresh on every refresh rather than captured once, so a refresh
        // after bind or unbind uses whatever TokenManager holds at that moment.
        val userId = tokenManager.getUserId()
        val token = tokenManager.getToken()

        if (userId != null && token != null) {
            // The repository call suspends, so it runs in the remembered scope; the state writes
            // inside the coroutine trigger recomposition of the status area and cards.
            coroutineScope.launch {
                isLoading = true
                // The outcome is handled through onSuccess and onFailure, so exactly one of the
                // two blocks below runs for each call.
                val result = deviceRepository.getDeviceStatus(userId, token)
                // A success replaces the whole status object; the previous device list is dropped
                // and the cards below are redrawn from the new one.
                result.onSuccess { status ->
                    deviceStatus = status
                    errorMessage = null
                    isLoading = false
                    Log.d("DevicesScreen", "Device status loaded: $status")
                }
                // error.message may be null; errorMessage then becomes null too, and if
                // deviceStatus is also null the status area under the title shows nothing once the
                // spinner goes away.
                result.onFailure { error ->
                    errorMessage = error.message
                    isLoading = false
                    SentryLogcatAdapter.e("DevicesScreen", "Failed to load device status", error)
                }
            }
        } else {
            // Without a user id or token nothing is launched; loading ends at once and the
            // localized authentication message is shown instead of the list.
            isLoading = false
            errorMessage = strings.authenticationRequired
        }
    }

    // 获取设备状态
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition and not on later
        // recompositions; the bind and unbind flows call refreshDeviceStatus themselves after a
        // success.
        refreshDeviceStatus()
    }

    // 绑定确认对话框
    if (showBindDialog) {
        // Both values are read while the dialog is shown; this local deviceId shadows the
        // remembered one above, so the dialog text and the bind request both use this fresh read.
        val deviceName = DeviceUtils.getDeviceName()
        val deviceId = DeviceUtils.getDeviceId(context)

        // Tapping outside or pressing back closes the dialog only when no bind request is running,
        // so a pending request keeps its dialog and progress indicator visible.
        AlertDialog(
            onDismissRequest = { if (!isBinding) showBindDialog = false },
            title = { Text(strings.bindDeviceConfirmTitle, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(strings.bindDeviceConfirmMessage)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        "${strings.deviceName}: $deviceName",
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                    // Only the first 12 characters of the id are shown, followed by an ellipsis; a
                    // 32-character id shows its first 12 characters and hides the other 20. An id
                    // shorter than 12 is returned whole by take, and the ellipsis is still
                    // appended.
                    Text(
                        "${strings.deviceId}: ${deviceId.take(12)}...",
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        strings.bindWarning,
                        color = primaryOrange,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val userId = tokenManager.getUserId()
                        val token = tokenManager.getToken()

                        if (userId != null && token != null) {
                            // When the user id or token is missing, the click does nothing: no
                            // request is sent, no toast is shown and the dialog stays open.
                            coroutineScope.launch {
                                isBinding = true
                                // The device name is read again here rather than reused from the
                                // deviceName shown above; both reads come from
                                // DeviceUtils.getDeviceName.
                                val result = deviceRepository.bindDevice(
                                    userId, deviceId, DeviceUtils.getDeviceName(), token
                                )
                                // On success the dialog is closed, a short toast confirms the
                                // bind, and the status is reloaded so the new device card and the
                                // updated count appear.
                                result.onSuccess {
                                    showBindDialog = false
                                    isBinding = false
                                    Toast.makeText(
                                        context,
                                        strings.deviceBindSuccess,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // 重新加载设备状态
                                    refreshDeviceStatus()
                                }
                                // On failure only isBinding is cleared, which re-enables both
                                // buttons and keeps the dialog open so the user can retry or
                                // cancel; the toast carries the error message.
                                result.onFailure { error ->
                                    isBinding = false
                                    Toast.makeText(
                                        context,
                                        strings.deviceBindFailed + ": ${error.message}",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    },
                    enabled = !isBinding,
                    colors = ButtonDefaults.buttonColors(containerColor = primaryOrange)
                ) {
                    // While the request runs, the button keeps its orange colour but shows a 20dp
                    // white spinner in place of the label.
                    if (isBinding) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(strings.confirmBind)
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showBindDialog = false },
                    enabled = !isBinding
                ) {
                    Text(strings.cancel)
                }
            }
        )
    }

    // 解绑确认对话框
    if (showUnbindDialog && deviceToUnbind != null) {
        // Same structure as the bind dialog but for the device picked from a card; its dismissal
        // also clears deviceToUnbind, so a later open cannot show a stale device.
        AlertDialog(
            onDismissRequest = {
                if (!isUnbinding) {
                    showUnbindDialog = false
                    deviceToUnbind = null
                }
            },
            title = { Text(strings.removeDeviceConfirmTitle, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(strings.removeDeviceConfirmMessage)
                    Spacer(modifier = Modifier.height(12.dp))
                    // A device without a name falls back to the localized unnamed label, the same
                    // fallback the cards use.
                    Text(
                        "${strings.deviceName}: ${deviceToUnbind?.deviceName ?: strings.unnamedDevice}",
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                    // Shows the first 16 characters of the chosen device's id plus an ellipsis,
                    // four more characters than the bind dialog shows for the local id.
                    Text(
                        "${strings.deviceId}: ${deviceToUnbind?.deviceId?.take(16)}...",
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        strings.removeWarning,
                        color = primaryOrange,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val userId = tokenManager.getUserId()
                        val token = tokenManager.getToken()

                        if (userId != null && deviceToUnbind != null && token != null) {
                            // deviceToUnbind is null-checked before launch; inside the coroutine
                            // its id is read with !! right after isUnbinding is set.
                            coroutineScope.launch {
                                isUnbinding = true
                                val result = deviceRepository.unbindDevice(
                                    userId,
                                    deviceToUnbind!!.deviceId,
                                    token
                                )
                                // Clearing deviceToUnbind together with the flag closes the
                                // dialog, because the dialog condition needs both; the toast and a
                                // status reload follow.
                                result.onSuccess {
                                    showUnbindDialog = false
                                    deviceToUnbind = null
                                    isUnbinding = false
                                    Toast.makeText(
                                        context,
                                        strings.deviceRemoveSuccess,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // 重新加载设备状态
                                    refreshDeviceStatus()
                                }
                                // As with binding, a failure resets only isUnbinding and leaves
                                // the dialog and the chosen device in place for another try.
                                result.onFailure { error ->
                                    isUnbinding = false
                                    Toast.makeText(
                                        context,
                                        strings.deviceRemoveFailed + ": ${error.message}",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    },
                    enabled = !isUnbinding,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) {
                    // The spinner replaces the remove label while the request runs; the red
                    // container colour stays.
                    if (isUnbinding) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(strings.remove)
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showUnbindDialog = false
                        deviceToUnbind = null
                    },
                    enabled = !isUnbinding
                ) {
                    Text(strings.cancel)
                }
            }
        )
    }

    // 检查登录状态
    LaunchedEffect(Unit) {
        // Runs once on entering composition alongside the refresh effect; when credentials are
        // missing it sets the same loading and error state that refreshDeviceStatus sets in its
        // else branch.
        val userId = tokenManager.getUserId()
        val token = tokenManager.getToken()

        if (userId == null || token == null) {
            // 未认证
            isLoading = false
            errorMessage = strings.authenticationRequired
        }
    }

    // Inside the scrolling column the order is: intro card, card with this phone's id, section
    // title, status area, one card per bound device, empty hint, then the bind button.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(strings.devices) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = strings.back)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.White,
                    navigationIconContentColor = Color.Black,
                    titleContentColor = Color.Black
                )
            )
        },
        containerColor = Color(0xFFF5F5F5)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // 说明卡片
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0)),
                border = BorderStroke(1.dp, primaryOrange.copy(alpha = 0.3f))
            ) {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = null,
                            tint = primaryOrange,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = strings.bindDeviceDescription,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            color = Color.Black
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = strings.deviceUsageRights,
                        color = Color.Gray,
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The three localized intro points are drawn with BulletPoint, so each
                        // wrapped line lines up after its bullet.
                        BulletPoint(strings.maxDevicesPerAccount)
                        BulletPoint(strings.deviceChangeFrequency)
                        BulletPoint(strings.frequentChangeWarning)
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 当前设备 ID 显示
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    Text(
                        text = strings.currentDeviceIdLabel,
                        fontWeight = FontWeight.Medium,
                        fontSize = 14.sp,
                        color = Color.Gray
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Shows the full local id in monospace, untruncated, unlike the two dialogs;
                    // it is read through DeviceUtils each time this card recomposes.
                    Text(
                        text = DeviceUtils.getDeviceId(LocalContext.current),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 12.sp,
                        color = Color.DarkGray
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = strings.currentDeviceIdHint,
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 设备列表
            Text(
                text = strings.bindDevice,
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp,
                color = Color.Black,
                modifier = Modifier.padding(bottom = 12.dp)
            )

            // Only one of spinner, error text or count section is drawn, in that order of
            // precedence; the device cards below depend only on deviceStatus, so they stay visible
            // while a reload shows the spinner.
            if (isLoading) {
                // 加载中
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else if (errorMessage != null) {
                // 错误显示
                Text(
                    text = "${strings.error}: $errorMessage",
                    color = Color.Red,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
            } else if (deviceStatus != null) {
                // 设备数量信息
                val countText = if (deviceStatus!!.canAddDevice) {
                    // When a device can be added, only the plain message is shown; otherwise the
                    // count is appended, so deviceCount 3 and maxDevices 3 give the limit message
                    // followed by (3/3).
                    strings.canBindNewDevice
                } else {
                    "${strings.deviceLimitReached} (${deviceStatus!!.deviceCount}/${deviceStatus!!.maxDevices})"
                }
                // Orange marks that binding is allowed and grey marks the limit; the same
                // canAddDevice flag enables the bind button.
                Text(
                    text = countText,
                    fontSize = 14.sp,
                    color = if (deviceStatus!!.canAddDevice) primaryOrange else Color.Gray,
                    modifier = Modifier.padding(bottom = 12.dp)
                )

                // 显示下次绑定时间
                deviceStatus!!.canRebindAt?.let { canRebindAt ->
                    // 格式化时间显示，解析失败时显示原始值
                    val formattedTime = try {
                        // ZonedDateTime.parse expects an ISO-8601 date-time with an offset or
                        // zone; a value without one throws DateTimeParseException, and the catch
                        // below shows the raw string unchanged.
                        val dateTime = ZonedDateTime.parse(canRebindAt)
                        // Only year, month and day are kept, in the pattern's order with its
                        // literal separators; the time of day and the zone are dropped.
                        dateTime.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"))
                    } catch (e: DateTimeParseException) {
                        canRebindAt
                    }

                    // This line appears only when canRebindAt is non-null and the status branch is
                    // active, so it is hidden while loading or when an error is shown.
                    Text(
                        text = "${strings.nextRebindTime}: $formattedTime",
                        fontSize = 12.sp,
                        color = Color.Gray,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }
            }

            // 设备卡片列表
            deviceStatus?.devices?.forEach { device ->
                val isCurrentDevice = device.deviceId == deviceId
                // isCurrentDevice compares each server device id with the remembered local id; the
                // matching card gets a tinted background, an orange icon and the current-device
                // badge. Every card, the current one included, gets a delete button.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isCurrentDevice) Color(0xFFFFF4E6) else Color.White
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.weight(1f)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Smartphone,
                                    contentDescription = null,
                                    tint = if (isCurrentDevice) primaryOrange else Color.Gray,
                                    modifier = Modifier.size(40.dp)
                                )
                                Spacer(modifier = Modifier.width(12.dp))
                                Column {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = device.deviceName ?: strings.unnamedDevice,
                                            fontWeight = FontWeight.Medium,
                                            fontSize = 16.sp
                                        )
                                        if (isCurrentDevice) {
                                            Spacer(modifier = Modifier.width(8.dp))
                                            Surface(
                                                color = primaryOrange,
                                                shape = RoundedCornerShape(4.dp)
                                            ) {
                                                Text(
                                                    text = strings.currentDevice,
                                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                                    color = Color.White,
                                                    fontSize = 10.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }
                                        }
                                    }
                                    // 显示设备ID（完整）
                                    Text(
                                        text = device.deviceId,
                                        fontSize = 12.sp,
                                        color = Color.Gray,
                                        fontFamily = FontFamily.Monospace,
                                        maxLines = 2
                                    )
                                    // The last-seen time uses the same parse-or-raw fallback as
                                    // the rebind date but keeps month, day, hour and minute; when
                                    // lastSeenAt is null the line is omitted.
                                    device.lastSeenAt?.let { lastSeen ->
                                        val formattedTime = try {
                                            val dateTime = ZonedDateTime.parse(lastSeen)
                                            dateTime.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
                                        } catch (e: DateTimeParseException) {
                                            lastSeen
                                        }
                                        Text(
                                            text = "最后同步: $formattedTime",
                                            fontSize = 11.sp,
                                            color = Color.Gray
                                        )
                                    }
                                }
                            }

                            // 解绑按钮
                            IconButton(
                                onClick = {
                                    deviceToUnbind = device
                                    showUnbindDialog = true
                                }
                            ) {
                                // The enclosing button only records the device and raises the
                                // dialog flag; no request is sent until the dialog's confirm
                                // button is pressed.
                                Icon(
                                    imageVector = Icons.Default.Delete,
                                    contentDescription = strings.remove,
                                    tint = Color.Gray
                                )
                            }
                        }
                    }
                }
            }

            // 无设备提示
            if (deviceStatus != null && deviceStatus!!.devices?.isEmpty() == true) {
                // Shown only when the status has a device list that is empty; a null list shows
                // neither cards nor this hint.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.MobileOff,
                            contentDescription = null,
                            tint = Color.Gray,
                            modifier = Modifier.size(48.dp)
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = strings.noDevicesBound,
                            color = Color.Gray,
                            fontSize = 14.sp
                        )
                        Text(
                            text = strings.clickBelowToBind,
                            color = Color.Gray,
                            fontSize = 12.sp
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.weight(1f))

            // 绑定按钮
            val canBind = deviceStatus?.canAddDevice == true && !isLoading
            // canBind needs a loaded status whose canAddDevice is true and no load in progress, so
            // the button stays disabled on error, on missing credentials and at the device limit;
            // a click only opens the confirmation dialog.
            Button(
                onClick = { showBindDialog = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = canBind,
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primaryOrange
                )
            ) {
                Icon(
                    imageVector = Icons.Default.BluetoothSearching,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(strings.bindDevice)
            }
        }
    }
}

/**
 * Draws one intro line as a grey bullet followed by the text; the text is weighted to take the
 * remaining width, so wrapped lines start under the first word rather than under the bullet.
 */
@Composable
private fun BulletPoint(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = "• ",
            color = Color.Gray,
            fontSize = 14.sp
        )
        Text(
            text = text,
            color = Color.Gray,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f)
        )
    }
}
