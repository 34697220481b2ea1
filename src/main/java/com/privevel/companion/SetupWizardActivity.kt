/*
 * Runs a first-run wizard that walks through the five SetupStep entries one at a time and closes
 * through onFinish, which the activity uses to store setup_complete. The screen keeps a single
 * SetupStatus in a MutableState. The top-level refresh fills that state from checkSetupStatus on
 * the IO dispatcher, and it is called from OnResume, from the overlay launcher's result and from
 * the step buttons. satisfies maps each step to one status flag, which drives the badge, the
 * status chip and the Next/Skip choice. firstUnsatisfied jumps to the first open step once, after
 * the first checked status arrives.
 */
package com.privevel.companion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * First-run setup wizard. Shows the wizard screen in the app's PriveVelTheme.
 */
class SetupWizardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars, and the Scaffold's padding is what keeps the
        // wizard clear of them.
        enableEdgeToEdge()
        setContent {
            // On finish, mark setup complete, then close.
            PriveVelTheme {
                // Both the top bar's Close button and the final Done button call this, so closing
                // early also marks setup complete and the wizard is not flagged to run again.
                SetupWizardScreen(onFinish = {
                    Settings.setSetupComplete(this, true)
                    finish()
                })
            }
        }
    }
}

// Per-step "is this satisfied" predicate over the status snapshot.
private fun SetupStatus.satisfies(step: SetupStep): Boolean = when (step) {
    // Each step reads exactly one flag, so a default SetupStatus, with every flag false, satisfies
    // only Game.
    SetupStep.Root -> hasRoot
    SetupStep.Overlay -> overlay
    SetupStep.Zygisk -> zygisk
    SetupStep.Module -> module
    SetupStep.Game -> true   // picking a game is encouraged, but never blocks
}

/**
 * Returns the index of the first step in enum order that is not satisfied. For example, if hasRoot
 * is true and overlay is false it returns 1. Because Game is always satisfied, a status with
 * everything else true stops at Game, index 4.
 */
private fun SetupStatus.firstUnsatisfied(): Int {
    // The return inside the lambda is a non-local return from firstUnsatisfied, which works
    // because forEachIndexed is inline.
    SetupStep.values().forEachIndexed { i, s -> if (!satisfies(s)) return i }
    return SetupStep.values().lastIndex
}

/**
 * First-run wizard: one step at a time, a progress indicator, plain-language
 * instructions and an action for the current step. It re-checks the environment
 * whenever the screen resumes or the overlay settings screen returns.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupWizardScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val steps = SetupStep.values()

    // The MutableState holder is kept alongside the delegated status because the top-level refresh
    // needs the holder itself in order to write into it.
    val statusState = remember { mutableStateOf(SetupStatus()) }
    var status by statusState
    // index is the 0-based current step. Only the Back, Next and Skip buttons and the one-time
    // jump below change it.
    var index by remember { mutableIntStateOf(0) }
    // Set after the first auto-jump so that later refreshes, for example on each resume, never
    // move the user off the step they are viewing.
    var positioned by remember { mutableStateOf(false) }
    // Once true, the Root step swaps its Grant button for the restart path.
    var rootTried by remember { mutableStateOf(false) }

    // This zero-argument local wrapper resolves, by its arity, to the three-argument top-level
    // refresh and binds this screen's scope, context and state.
    fun refresh() = refresh(scope, context, statusState)

    // Re-check whenever the user returns from any system grant screen.
    OnResume { refresh() }

    // Once the first real status lands, start at the first step that isn't done.
    LaunchedEffect(status.checked) {
        // The initial SetupStatus has checked false, so nothing happens until a status with
        // checked true is stored, and positioned makes this run only once.
        if (status.checked && !positioned) {
            index = status.firstUnsatisfied()
            positioned = true
        }
    }

    // Overlay grant happens in a sub-screen; refresh when it comes back.
    val overlayLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { refresh() }

    // index stays within 0..lastIndex: Back appears only when index > 0, Next and Skip appear only
    // below lastIndex, and firstUnsatisfied returns a valid index.
    val step = steps[index]
    val done = status.satisfies(step)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Get ready") },
                actions = { OutlinedButton(onClick = onFinish) { Text("Close") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Progress counts the current step as reached, so with five steps step 1 shows 0.2 and
            // the last step shows 1.0.
            LinearProgressIndicator(
                progress = { (index + 1).toFloat() / steps.size },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                text = "Step ${index + 1} of ${steps.size}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // weight(1f) gives the scrolling body whatever height is left, which keeps the
            // navigation row pinned at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The badge takes the 1-based step number and shows a check mark instead once the
                // step is satisfied.
                StepBadge(index + 1, done)

                when (step) {
                    SetupStep.Root -> StepBody(
                        title = "Root access",
                        body = "PriveVel needs superuser access. Magisk asks when you tap below. " +
                            "On KernelSU or APatch there's no pop-up \u2014 open the manager app, " +
                            "allow PriveVel, come back, then tap Restart to apply it.",
                    ) {
                        // Once hasRoot is true the step shows no action at all, only the text and
                        // the Ready chip.
                        if (!done) {
                            if (!rootTried) {
                                // The click records the attempt, starts reacquireRoot on the IO
                                // dispatcher and requests a refresh. These run as separate
                                // coroutines, so their finishing order is not tied.
                                Button(
                                    onClick = {
                                        rootTried = true
                                        scope.launch { withContext(Dispatchers.IO) { RootConfig.reacquireRoot() } }
                                        refresh()
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    contentPadding = PaddingValues(vertical = 14.dp),
                                ) { Text("Grant root") }
                            } else {
                                // restartApp ends the current process, so nothing after this click
                                // runs in this instance of the app.
                                Button(
                                    onClick = { restartApp(context) },
                                    modifier = Modifier.fillMaxWidth(),
                                    contentPadding = PaddingValues(vertical = 14.dp),
                                ) { Text("Restart app to apply") }
                                // Resets the attempt flag so the Grant button returns, and
                                // re-probes in case root is now available.
                                TextButton(onClick = { rootTried = false; refresh() }) {
                                    Text("Didn't take? Try again")
                                }
                            }
                        }
                    }

                    SetupStep.Overlay -> StepBody(
                        title = "Display over other apps",
                        body = "This lets the in-game menu and the FPS counter appear on top " +
                            "of your game.",
                    ) {
                        if (!done) {
                            Button(
                                onClick = {
                                    overlayLauncher.launch(
                                        Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                                            // The package: URI makes the system open the overlay
                                            // permission page for this app. The launcher's
                                            // callback then refreshes the status when that page
                                            // returns.
                                            data = android.net.Uri.parse("package:${context.packageName}")
                                        },
                                    )
                                },
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(vertical = 14.dp),
                            ) { Text("Open settings") }
                        }
                    }

                    SetupStep.Zygisk -> StepBody(
                        title = "Zygisk injector",
                        body = "Zygisk is what lets PriveVel hook into your games. Turn it on in " +
                            "Magisk, or install ReZygisk / ZygiskNext on KernelSU or APatch " +
                            "\u2014 then reboot your phone and come back here.",
                    ) {
                        // Zygisk cannot be changed from here, so the button only re-probes the
                        // status.
                        if (!done) {
                            Button(
                                onClick = { refresh() },
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(vertical = 14.dp),
                            ) { Text("Recheck") }
                        }
                    }

                    SetupStep.Module -> StepBody(
                        title = "PriveVel module",
                        body = if (status.module) "Installed and active."
                        else "Flash the PriveVel module zip in your root manager (KernelSU / " +
                            "Magisk / APatch) and reboot to install the frame-generation engine.",
                    ) {
                        if (!done) {
                            Button(
                                onClick = { refresh() },
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(vertical = 14.dp),
                            ) { Text("Recheck") }
                        }
                    }

                    // Game is always satisfied, and as the last step its navigation shows Done
                    // rather than Next or Skip.
                    SetupStep.Game -> StepBody(
                        title = "Pick your first game",
                        body = "You're ready! Choose which games get frame generation from the " +
                            "list, then restart the game to see it work. You can skip this and " +
                            "pick later.",
                    ) { /* informational — no action gate */ }
                }

                // Shows a spinner until the first probe is checked, then shows a chip for the
                // current step.
                StatusLine(step = step, done = done, checked = status.checked)
            }

            // Nav row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Example: on Overlay (index 1) without the permission, the row shows Back and
                // Skip for now. Once the permission is granted it shows Back and Next, and Skip
                // and Next both advance the same way.
                if (index > 0) {
                    OutlinedButton(onClick = { index -= 1 }) { Text("Back") }
                }
                Spacer(Modifier.weight(1f))
                when {
                    // The last-step check comes first, so the final step shows Done even when it
                    // is not satisfied.
                    index == steps.lastIndex -> Button(onClick = onFinish) { Text("Done") }
                    done -> Button(onClick = { index += 1 }) { Text("Next") }
                    else -> TextButton(onClick = { index += 1 }) { Text("Skip for now") }
                }
            }
        }
    }
}

@Composable
private fun StepBadge(number: Int, done: Boolean) {
    // A 56dp circle filled with the primary colour when the step is done, or with surfaceVariant
    // when it is not.
    Box(
        modifier = Modifier
            .size(56.dp)
            .background(
                color = if (done) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.surfaceVariant,
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (done) {
            Icon(
                Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        } else {
            Text(
                "$number",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun StepBody(title: String, body: String, action: @Composable () -> Unit) {
    // StepBody emits no container of its own, so the title, body and action become children of the
    // caller's Column and take its 16dp spacing.
    Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
    Text(
        body,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    action()
}

@Composable
private fun StatusLine(step: SetupStep, done: Boolean, checked: Boolean) {
    // Until the first checked status arrives, a step cannot be judged, so a spinner is shown and
    // no label is drawn.
    if (!checked) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Text("Checking\u2026", style = MaterialTheme.typography.bodyMedium)
        }
        return
    }
    // done is tested first, so any satisfied step shows Ready before the Game and error cases are
    // considered.
    val (label, color) = when {
        done -> "\u2713 Ready" to MaterialTheme.colorScheme.primary
        step == SetupStep.Game -> "Optional" to MaterialTheme.colorScheme.onSurfaceVariant
        else -> "Not done yet" to MaterialTheme.colorScheme.error
    }
    StatusLabel(label, color)
}

/**
 * [label] on a small chip; the background is the label colour at 12% opacity, so the chip is
 * tinted to match its text.
 */
@Composable
internal fun StatusLabel(label: String, color: Color) {
    // Example: a primary text colour gives a chip filled with that same colour at 12% alpha.
    Surface(shape = MaterialTheme.shapes.small, color = color.copy(alpha = 0.12f)) {
        Text(
            label,
            color = color,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        )
    }
}

// Whether "display over other apps" is granted.
internal fun overlayGranted(context: Context): Boolean = android.provider.Settings.canDrawOverlays(context)

/**
 * Runs checkSetupStatus on the IO dispatcher and stores the result back on the scope's own
 * dispatcher. Overlapping calls each write when they finish, so the last one to complete decides
 * the state.
 */
internal fun refresh(scope: CoroutineScope, context: Context, status: MutableState<SetupStatus>) {
    scope.launch {
        status.value = withContext(Dispatchers.IO) { checkSetupStatus(context) }
    }
}

/** Relaunch the app in a fresh task and end the current process. */
internal fun restartApp(context: Context) {
    // getLaunchIntentForPackage can return null. CLEAR_TASK together with NEW_TASK starts the
    // launcher activity as the root of a fresh task.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    if (intent != null) context.startActivity(intent)
    // The process exits whether or not an intent was found. startActivity has already handed the
    // launch to the system before this line runs.
    Runtime.getRuntime().exit(0)
}
