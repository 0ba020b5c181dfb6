package com.veldetec.baton.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.veldetec.baton.StudioApp
import com.veldetec.baton.ui.components.BleedBlock
import com.veldetec.baton.ui.components.SectionGap

@Composable
fun CustomPanel() {
    val container = StudioApp.container
    val scope = rememberCoroutineScope()

    val notesDisabled = container.cloud.notesDisabled.collectAsState()

    // 偏好加载前使用的默认时间
    val morningTime = rememberSaveable { mutableStateOf("08:00") }
    val eveningTime = rememberSaveable { mutableStateOf("18:00") }
    val stockAmTime = rememberSaveable { mutableStateOf("08:30") }
    val stockPmTime = rememberSaveable { mutableStateOf("12:30") }
    val scheduleMessage = rememberSaveable { mutableStateOf("") }
    // Plain remember: the saving flag and dialog-open flags reset on recreation. The PIN text and
    // visibility toggles use rememberSaveable, so they survive it.
    val scheduleSaving = remember { mutableStateOf(false) }
    val notesDialogOpen = remember { mutableStateOf(false) }
    val notesMessage = rememberSaveable { mutableStateOf("") }
    val biometricAvailable = remember { mutableStateOf(false) }
    val showCurrentPin = rememberSaveable { mutableStateOf(false) }
    val showNewPin = rememberSaveable { mutableStateOf(false) }
    val newPin = rememberSaveable { mutableStateOf("") }
    val confirmPin = rememberSaveable { mutableStateOf("") }
    val currentPin = rememberSaveable { mutableStateOf("") }
    val pinDialogOpen = remember { mutableStateOf(false) }
    // Read once from container.lock and not observed. Later changes made elsewhere are not
    // reflected here unless these states are updated.
    val lockEnabled = remember { mutableStateOf(container.lock.enabled) }
    val lockDelay = remember { mutableStateOf(container.lock.delay) }

    // 从云端读取已保存的时间偏好，空值回落到默认值；随后刷新生物识别可用性。
    LaunchedEffect(Unit) {
        try {
            val resp = container.cloud.getPreferences()
            // Empty strings from the cloud fall back to the same defaults as the initial state
            // above. Keep both sets of values matching.
            morningTime.value = resp.morning_time.ifEmpty { "08:00" }
            eveningTime.value = resp.evening_time.ifEmpty { "18:00" }
            stockAmTime.value = resp.stock_am_time.ifEmpty { "08:30" }
            stockPmTime.value = resp.stock_pm_time.ifEmpty { "12:30" }
        } catch (e: Exception) {
            // 静默失败：保留默认值
        }
        // Runs after the try/catch, so biometric availability is still refreshed when loading
        // preferences fails.
        biometricAvailable.value = container.lock.biometricAvailable()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BleedBlock {
            NotesSection(scope, notesMessage, container, notesDisabled, notesDialogOpen)
        }

        SectionGap()

        BleedBlock {
            SecuritySection(
                container,
                currentPin,
                showNewPin,
                newPin,
                showCurrentPin,
                confirmPin,
                lockEnabled,
                pinDialogOpen,
                biometricAvailable,
                scope,
                lockDelay
            )
        }

        SectionGap()

        BleedBlock {
            ScheduleSection(
                scope,
                scheduleMessage,
                morningTime,
                eveningTime,
                stockAmTime,
                stockPmTime,
                container,
                scheduleSaving
            )
        }
    }
}
