/*
 * Shows one scrolling screen of app-wide options. Each control updates its Compose state and then
 * stores the value through Settings straight away. The counter options are MutableState objects
 * handed to GlobalSettingsCardContent, while the theme and the two switches use delegated state.
 * The update section is a small state machine: check moves it to Checking and stores
 * UpdateChecker's result. Install hands the status, installing and done states to runUpdate.
 * Reboot appears after an install finishes or when an earlier install is still waiting.
 */
package com.privevel.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.privevel.companion.UpdateChecker.UpdateState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * App-wide settings: the in-game counter card, the app theme, the Thermal unlock and Force max
 * refresh switches, and the update of the app and the module.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GlobalSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Coroutines from this scope are cancelled when the screen leaves composition, which cuts
    // short a running check or install.
    val scope = rememberCoroutineScope()

    // The card starts from the stored counter settings; each change is pushed by the card itself.
    val show = remember { mutableStateOf(Settings.counterShow(context)) }
    // Passed as state objects rather than values, so the card can both read them and replace them.
    val size = remember { mutableIntStateOf(Settings.counterSize(context)) }
    val pos = remember { mutableIntStateOf(Settings.counterPos(context)) }
    val total = remember { mutableStateOf(Settings.counterTotalOnly(context)) }
    val extMask = remember { mutableIntStateOf(Settings.counterExtMask(context)) }

    var theme by remember { mutableIntStateOf(Settings.theme(context)) }
    var thermal by remember { mutableStateOf(Settings.thermalUnlock(context)) }
    var forceMax by remember { mutableStateOf(Settings.forceMaxRefresh(context)) }

    // Stays Idle until the first check. Available carries the release that Install passes to
    // runUpdate.
    var update by remember { mutableStateOf<UpdateState>(UpdateState.Idle) }
    val status = remember { mutableStateOf("") }
    val installing = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    // A version installed earlier that still waits for a reboot.
    val pendingReboot = remember { Settings.pendingRebootVersion(context) }

    // Checking is set before the launch, so Check for updates is disabled and the bar shows at
    // once. A second tap therefore cannot start a parallel check.
    fun check() {
        update = UpdateState.Checking
        // The result lands on the main thread, where the screen reads it.
        scope.launch(Dispatchers.Main) { update = UpdateChecker.check(context) }
    }

    // Checks on its own when the last check is old enough (rate-limited by UpdateChecker).
    LaunchedEffect(Unit) { if (UpdateChecker.shouldAutoCheck(context)) check() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Global settings") },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Card(Modifier.fillMaxWidth()) {
                GlobalSettingsCardContent(context, scope, show, size, pos, total, extMask)
            }

            // The theme in PriveVelTheme follows the stored choice at once.
            ChipGroup("Theme", null, true) {
                listOf(
                    Settings.THEME_SYSTEM to "System",
                    Settings.THEME_LIGHT to "Light",
                    Settings.THEME_DARK to "Dark",
                ).forEach { (v, label) ->
                    SelectChip(theme == v, true, label) {
                        // The state changes first, so the new chip is marked on this
                        // recomposition, and then the choice is stored.
                        theme = v
                        Settings.setTheme(context, v)
                    }
                }
            }
            // Each switch flips its state and stores the value. FloatingService reads these
            // settings again on every tick while a game is in front.
            SwitchRow("Thermal unlock", thermal) {
                thermal = it
                Settings.setThermalUnlock(context, it)
            }
            SwitchRow("Force max refresh", forceMax) {
                forceMax = it
                Settings.setForceMaxRefresh(context, it)
            }

            HorizontalDivider()

            Text("Update", style = MaterialTheme.typography.titleSmall)
            // The delegated property is copied into u so the branches can smart-cast it to each
            // subtype.
            when (val u = update) {
                UpdateState.Idle -> Unit
                UpdateState.Checking -> LinearProgressIndicator(Modifier.fillMaxWidth())
                is UpdateState.UpToDate -> Text("Up to date (${u.current})")
                is UpdateState.Error -> Text(u.msg, color = MaterialTheme.colorScheme.error)
                is UpdateState.Available -> {
                    Text("Version ${u.release.version} available")
                    if (u.release.notes.isNotEmpty()) {
                        Text(
                            u.release.notes,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // installing goes true and status is cleared before the launch, so the button
                    // disables at once. Once done is set it stays disabled, so one release cannot
                    // be installed twice from this screen.
                    Button(
                        onClick = {
                            installing.value = true
                            status.value = ""
                            scope.launch { runUpdate(context, u, status, installing, done) }
                        },
                        enabled = !installing.value && !done.value,
                    ) { Text("Install") }
                }
            }
            // Progress lines while installing, or the failure; once installed, Reboot replaces them.
            if (installing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (status.value.isNotEmpty() && !done.value) Text(status.value)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled while a check or an install is running.
                OutlinedButton(
                    onClick = { check() },
                    enabled = update != UpdateState.Checking && !installing.value,
                ) { Text("Check for updates") }
                // pendingReboot is read once, when the screen enters composition. A reboot needed
                // by an install in this session therefore shows through done instead.
                if (done.value || pendingReboot != null) {
                    Button(onClick = { RootConfig.reboot() }) { Text("Reboot") }
                }
            }
        }
    }
}

/** A title with a trailing Switch; the whole row toggles it. */
@Composable
internal fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Putting toggleable with Role.Switch on the Row makes the whole row one switch-like touch
    // target. onCheckedChange = null leaves the Switch display-only, so a tap is not handled
    // twice.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes all the free width, which pushes the Switch to the end of the row.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = null)
    }
}
