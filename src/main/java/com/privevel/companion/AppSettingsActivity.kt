package com.privevel.companion

import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * One game's settings, opened from the app list with the "package" and "label" extras.
 */
class AppSettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val pkg = intent.getStringExtra("package") ?: return finish()
        val label = intent.getStringExtra("label") ?: pkg
        setContent {
            PriveVelTheme {
                AppSettingsScreen(pkg, label, onBack = { finish() })
            }
        }
    }
}

/**
 * The game's stored settings, loaded once by SettingsLoader; every change is written to the
 * game's files as root on the IO dispatcher. Leaving the screen stops the game when it runs, so
 * the settings apply at its next start.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppSettingsScreen(pkg: String, label: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    fun io(block: () -> Unit) { scope.launch(Dispatchers.IO) { block() } }

    val icon = produceState<ImageBitmap?>(null, pkg) {
        value = withContext(Dispatchers.IO, RememberAppIconLoader(context, pkg))
    }
    // Target chips offer the display's supported rates; the highest one is the panel max.
    val rates = remember {
        context.getSystemService(DisplayManager::class.java)?.displays?.firstOrNull()?.supportedModes
            ?.map { it.refreshRate.toInt() }?.distinct()?.sorted().orEmpty()
    }
    val panelMax = rates.maxOrNull() ?: 0

    val api = remember { mutableStateOf<String?>(null) }
    val engine = remember { mutableStateOf(0) }
    val warp = remember { mutableStateOf(100) }
    val upscaler = remember { mutableStateOf(0) }
    val vkGralloc = remember { mutableStateOf(false) }
    val bqVideo = remember { mutableStateOf(false) }
    val upSharp = remember { mutableStateOf(20) }
    val hdrOn = remember { mutableStateOf(false) }
    val hdrPw = remember { mutableStateOf(203) }
    val hdrBoost = remember { mutableStateOf(30) }
    val hdrGamma = remember { mutableStateOf(22) }
    val hdrCt = remember { mutableStateOf(100) }
    val hdrSat = remember { mutableStateOf(100) }
    val enabled = remember { mutableStateOf(false) }
    val fg = remember { mutableStateOf(0) }
    val target = remember { mutableStateOf(0) }
    val capture = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val floorOn = remember { mutableStateOf(Settings.fpsFloorEnabled(context, pkg)) }
    val floor = remember { mutableStateOf(Settings.fpsFloor(context, pkg)) }
    val menuShown = remember { mutableStateOf(!Settings.isMenuHidden(context, pkg)) }
    val notes = remember { mutableStateOf("") }
    val reportText = remember { mutableStateOf("") }
    val buildingReport = remember { mutableStateOf(false) }
    // Kept across a recreation while the user is away in the game.
    val armed = rememberSaveable { mutableStateOf(false) }
    val diag = remember { mutableStateOf<Pair<List<StageRow>, Long>?>(null) }

    LaunchedEffect(pkg) {
        val r = withContext(Dispatchers.IO) {
            PanelMaxWriter(pkg, panelMax)()
            SettingsLoader(
                pkg, api, engine, warp, upscaler, vkGralloc, bqVideo, upSharp,
                hdrOn, hdrPw, hdrBoost, hdrGamma, hdrCt, hdrSat,
            )()
        }
        enabled.value = r[0] == 1
        fg.value = r[1]
        target.value = r[2]
        capture.value = withContext(Dispatchers.IO) { RootConfig.readEncSpike(pkg) }
        loaded.value = true
    }

    // Coming back (e.g. from the game after arming a run) shows the game's last diagnostic log;
    // once an armed run has left its log, the run is disarmed.
    OnResume {
        io {
            val log = RootConfig.lastDiagLog(pkg)
            // A line naming a failure is not ok; one naming a warning is flagged as a warning.
            diag.value = log?.let { (lines, mtime) ->
                lines.map { StageRow(it, ok = !it.contains("fail", true), warn = it.contains("warn", true)) } to mtime
            }
            if (armed.value && log != null) {
                RootConfig.disarmDiagnostic(pkg)
                armed.value = false
            }
        }
    }

    DisposableEffect(pkg) { LaunchOnDispose(pkg) }

    // The picked document gets the environment summary and the harvested crash log.
    val crashLogLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri ->
        // On the main thread: saveCrashLog ends with a toast.
        if (uri != null) scope.launch(Dispatchers.Main) {
            val blob = withContext(Dispatchers.IO) {
                Diagnostics.envSummary(context, pkg) + "\n" + RootConfig.harvestCrashLog(pkg)
            }
            saveCrashLog(context, uri, blob)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = { BackButton(onBack) },
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        icon.value?.let {
                            Image(it, contentDescription = null, modifier = Modifier.size(32.dp))
                            Spacer(Modifier.width(12.dp))
                        }
                        EllipsisLabel(label)
                    }
                },
            )
        },
    ) { padding ->
        if (!loaded.value) {
            CircularProgressIndicator(Modifier.padding(padding).padding(24.dp))
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Section {
                SwitchRow("Enabled", enabled.value) {
                    enabled.value = it
                    scope.launch(Dispatchers.IO) { SetEnabledWork(pkg, it, context)() }
                }
                // Off / 2x / 3x clear the target; a target keeps the multiplier, so it needs FG on.
                ChipGroup("Frame generation", null, true) {
                    Chips(listOf(0 to "Off", 2 to "2x", 3 to "3x"), fg.value) { m ->
                        fg.value = m; target.value = 0
                        io { SetMultiplier(pkg, m != 0, m) }
                    }
                }
                ChipGroup("Target FPS", null, fg.value >= 2) {
                    Chips(rates.map { it to "$it fps" }, target.value, fg.value >= 2) { hz ->
                        target.value = hz
                        val m = fg.value
                        io { SetTargetFps(pkg, panelMax, m, hz) }
                    }
                }
            }

            Section {
                ChipGroup("API", null, true) {
                    Chips(listOf(null to "Auto", "gl" to "OpenGL", "vk" to "Vulkan"), api.value) { a ->
                        api.value = a
                        io { RootConfig.writeApiOverride(pkg, a) }
                    }
                }
                ChipGroup("Flow engine", null, true) {
                    Chips(listOf(0 to "Auto", 1 to "Hardware", 2 to "Software", 4 to "Video"), engine.value) { v ->
                        engine.value = v
                        io { SetFlowEngine(pkg, v) }
                    }
                }
                ChipGroup("Flow scale", null, true) {
                    Chips(listOf(25, 50, 75, 100).map { it to "$it %" }, warp.value) { v ->
                        warp.value = v
                        io { SetWarpScale(pkg, v) }
                    }
                }
                ChipGroup("Upscaler", null, true) {
                    Chips(listOf("Bilinear", "Bicubic", "Bicubic+", "FSR1", "SGSR").withIndex().map { it.index to it.value }, upscaler.value) { v ->
                        upscaler.value = v
                        io { SetUpscaler(pkg, v) }
                    }
                }
                // Sharpness is stored inverted: stored 20 shows 80.
                if (upscaler.value >= 2) {
                    ValueSlider("Sharpness", "${100 - upSharp.value}", 100 - upSharp.value, 0..100,
                        onChange = { upSharp.value = 100 - it }) { val v = upSharp.value; io { RootConfig.writeUpSharp(pkg, v) } }
                }
                SwitchRow("Alt VK capture", vkGralloc.value) {
                    vkGralloc.value = it
                    io { RootConfig.writeVkGralloc(pkg, if (it) 1 else 0) }
                }
                SwitchRow("Video playback FG", bqVideo.value) {
                    bqVideo.value = it
                    io { RootConfig.writeBqVideo(pkg, if (it) 1 else 0) }
                }
                SwitchRow("Encoder capture", capture.value) {
                    capture.value = it
                    scope.launch { withContext(Dispatchers.IO, WriteCaptureState(pkg, it, null) as suspend CoroutineScope.() -> Unit) }
                }
            }

            Section {
                SwitchRow("HDR", hdrOn.value) {
                    hdrOn.value = it
                    io { SetHdr(pkg, if (it) 1 else 0) }
                }
                // Ranges are the ones RootConfig clamps to; gamma is stored in tenths.
                if (hdrOn.value) {
                    ValueSlider("Paperwhite", "${hdrPw.value} nit", hdrPw.value, 100..1000, { hdrPw.value = it }) {
                        val v = hdrPw.value; io { RootConfig.writeHdrPw(pkg, v) }
                    }
                    ValueSlider("Boost", "${hdrBoost.value}", hdrBoost.value, 0..100, { hdrBoost.value = it }) {
                        val v = hdrBoost.value; io { RootConfig.writeHdrBoost(pkg, v) }
                    }
                    ValueSlider("Gamma", "${hdrGamma.value / 10.0}", hdrGamma.value, 18..26, { hdrGamma.value = it }) {
                        val v = hdrGamma.value; io { SetHdrGamma(pkg, v) }
                    }
                    ValueSlider("Contrast", "${hdrCt.value} %", hdrCt.value, 50..150, { hdrCt.value = it }) {
                        val v = hdrCt.value; io { RootConfig.writeHdrContrast(pkg, v) }
                    }
                    ValueSlider("Saturation", "${hdrSat.value} %", hdrSat.value, 50..150, { hdrSat.value = it }) {
                        val v = hdrSat.value; io { RootConfig.writeHdrSaturation(pkg, v) }
                    }
                }
            }

            Section {
                // The floor file gets the effective floor: 0 while the switch is off.
                SwitchRow("FPS floor", floorOn.value) {
                    floorOn.value = it
                    Settings.setFpsFloorEnabled(context, pkg, it)
                    io { RootConfig.writeFpsFloor(pkg, Settings.fpsFloorEffective(context, pkg)) }
                }
                ValueSlider("Floor", "${floor.value} fps", floor.value, Settings.FPS_FLOOR_MIN..Settings.FPS_FLOOR_MAX,
                    { floor.value = it }, floorOn.value) {
                    Settings.setFpsFloor(context, pkg, floor.value)
                    io { RootConfig.writeFpsFloor(pkg, Settings.fpsFloorEffective(context, pkg)) }
                }
                SwitchRow("Show in-game menu", menuShown.value) {
                    menuShown.value = it
                    Settings.setMenuHidden(context, pkg, !it)
                }
            }

            Section {
                OutlinedTextField(
                    value = notes.value,
                    onValueChange = { notes.value = it },
                    label = { Text("Notes") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = {
                        buildingReport.value = true
                        scope.launch {
                            ShareReportWork(context, pkg, label, reportText, buildingReport)()
                            val send = Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, ShareReport.render(reportText.value, notes.value))
                            context.startActivity(Intent.createChooser(send, null))
                        }
                    },
                    enabled = !buildingReport.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { ShareButtonLabel(buildingReport) }
                OutlinedButton(
                    onClick = { crashLogLauncher.launch("crash-$pkg.txt") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Save crash log") }
            }

            Section {
                // Arming clears the last log; the game writes a new one at its next start.
                OutlinedButton(
                    onClick = {
                        armed.value = true
                        diag.value = null
                        io { RootConfig.armDiagnostic(pkg) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Arm diagnostic run") }
                diag.value?.let { (rows, mtime) ->
                    Text(
                        ago(System.currentTimeMillis() / 1000 - mtime),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    rows.forEach { StageLine(it) }
                }
            }
        }
    }
}

// Integer division truncates: 119 s gives "119 s ago", 600 gives "10 min ago".
private fun ago(age: Long): String = when {
    age < 120 -> "$age s ago"
    age < 3600 -> "${age / 60} min ago"
    else -> "${age / 3600} h ago"
}

@Composable
private fun Section(content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) { content() }
    }
}

/** Single-select chips; the one whose value equals [selected] is shown selected. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Chips(options: List<Pair<T, String>>, selected: T, enabled: Boolean = true, onPick: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((value, text) in options) {
            SelectChip(selected = value == selected, enabled = enabled, label = text, onClick = { onPick(value) })
        }
    }
}

/**
 * A titled slider over [range]; dragging only updates the value, [onDone] writes it once the
 * thumb is released.
 */
@Composable
private fun ValueSlider(
    title: String,
    valueText: String,
    value: Int,
    range: IntRange,
    onChange: (Int) -> Unit,
    enabled: Boolean = true,
    onDone: () -> Unit,
) {
    Column {
        Text("$title: $valueText", style = MaterialTheme.typography.titleSmall)
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(it.roundToInt()) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            onValueChangeFinished = onDone,
            enabled = enabled,
            modifier = Modifier.semantics { contentDescription = title },
        )
    }
}

/** One line of the diagnostic log: a mark for its [StageRow.ok] / [StageRow.warn] flags, then the text. */
@Composable
private fun StageLine(row: StageRow) {
    val (mark, color) = when {
        !row.ok -> "\u2717" to MaterialTheme.colorScheme.error
        row.warn -> "!" to MaterialTheme.colorScheme.tertiary
        else -> "\u2713" to MaterialTheme.colorScheme.primary
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(mark, color = color, style = MaterialTheme.typography.bodyMedium)
        Text(row.label, style = MaterialTheme.typography.bodyMedium)
    }
}
