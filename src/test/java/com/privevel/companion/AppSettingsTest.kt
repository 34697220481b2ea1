/*
 * Robolectric Compose tests for one game's settings screen, run against the game's files directory
 * that RootFixture prepares. Before each test, game() resets the fixture, stores flow, warp scale,
 * HDR and gamma files for the package, and gives the default display 60 and 120 Hz modes. open()
 * launches AppSettingsActivity for the package and waits for the screen to load. tap and slide
 * then work the controls, and expect polls a file under the game's files directory until it holds
 * the wanted text. The tests check that stored values are shown, that every control writes its
 * file, and that the report, crash-log and diagnostic-run actions produce the right intents and
 * files.
 */
package com.privevel.companion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Display
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import java.io.File

/** Job 9: one game's settings screen. */
@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    /**
     * An empty rule launches no activity itself, so it attaches to whatever Compose host
     * ActivityScenario starts in open().
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val pkg = "com.example.game"
    /**
     * The game's private files directory for user 0, where the screen's controls write and where
     * file and expect read.
     */
    private val files = "/data/user/0/$pkg/files"
    /**
     * A getter, so each use fetches the application context of the test that is running now.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before
    fun game() {
        RootFixture.reset()
        // The values the opening test expects to see selected: Software engine, 50 %, Bilinear,
        // HDR on and gamma 2.6.
        RootFixture.game(pkg, mapOf("privevel_flow" to "3", "privevel_warpscale" to "2", "privevel_hdr" to "1", "privevel_hdr_g" to "30"))
        // Robolectric's display lists no modes under API 35: a 60/120 Hz panel.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1, 1080, 2400, 60f), Display.Mode(2, 1080, 2400, 120f))
    }

    /**
     * Waits up to 10 s for a node with the text Software before returning. Without this wait,
     * assertions could run before the screen has loaded the game's settings.
     */
    private fun open(): ActivityScenario<AppSettingsActivity> =
        ActivityScenario.launch<AppSettingsActivity>(
            Intent(ctx, AppSettingsActivity::class.java).putExtra("package", pkg).putExtra("label", "Example Game"),
        ).also { compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Software")).fetchSemanticsNodes().isNotEmpty() } }

    /**
     * Scrolls before clicking so controls further down the screen can be reached.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Sends the SetProgress semantics action with v, as a drag to that value would. The file may
     * not hold v itself: slide("Sharpness", 70f) writes 30.
     */
    private fun slide(name: String, v: Float) =
        compose.onNodeWithContentDescription(name).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
    private fun file(name: String) = RootFixture.read("$files/$name")
    /**
     * Polls for up to 10 s through RootFixture.waitFor, which idles the main looper between tries;
     * the label names the file and value if it times out.
     */
    private fun expect(name: String, v: String) = RootFixture.waitFor("$name = $v") { file(name) == v }

    @Test
    fun opensWithTheStoredValuesAndLeavingStopsTheRunningGame() {
        // Copies the sleep binary to a path named after the package and runs it in the background
        // for 60 s, so RootConfig.isRunning(pkg) sees a process for the game.
        RootFixture.sh("cp \"$(command -v sleep)\" /data/local/tmp/$pkg; /data/local/tmp/$pkg 60 >/dev/null 2>&1 &")
        RootFixture.waitFor("game running") { RootConfig.isRunning(pkg) }
        open().use {
            compose.onNodeWithText("Example Game").assertExists()
            compose.onNodeWithText("Software").assertIsSelected()
            compose.onNodeWithText("50 %").assertIsSelected()
            compose.onNodeWithText("Bilinear").assertIsSelected()
            compose.onNodeWithText("HDR").performScrollTo().assertIsOn()
            compose.onNodeWithText("Gamma: 2.6").assertExists()
            // Opening the screen writes the panel maximum, 120, the higher of the two modes set up
            // in game().
            expect("privevel_panel_max", "120")
        }
        // Checked after use has closed the scenario: leaving the screen must stop the running
        // process.
        RootFixture.waitFor("game stopped") { !RootConfig.isRunning(pkg) }
    }

    @Test
    fun eachControlWritesTheGameFiles() {
        open().use {
            // Choosing 3x writes both the multiplier and a target fps of 0.
            tap("3x"); expect("privevel_fg", "3"); expect("privevel_target_fps", "0")
            tap("60 fps"); expect("privevel_target_fps", "60")
            tap("Vulkan"); expect("privevel_api", "vk")
            tap("Video"); expect("privevel_flow", "4")
            tap("75 %"); expect("privevel_warpscale", "75")
            tap("FSR1"); expect("privevel_upscaler", "3")
            // Sharpness is stored inverted: slider 70 gives 100 − 70 = 30.
            slide("Sharpness", 70f); expect("privevel_upsharp", "30")
            slide("Contrast", 120f); expect("privevel_hdr_ct", "120")
            // Encoder capture sets two files, the flag 1 and enc_hi 9999.
            tap("Encoder capture"); expect("privevel_encspike", "1"); expect("privevel_enc_hi", "9999")
            // Enabling writes the package, followed by a newline, as the whole content of
            // RootConfig.FILE.
            tap("Enabled"); RootFixture.waitFor("enabled") { RootFixture.read(RootConfig.FILE) == "$pkg\n" }
            // The floor file gets the effective floor: the default 18, 0 when off, the slider's value.
            slide("Floor", 12f); expect("privevel_fg_min_fps", "12")
            // Turning the floor off writes 0 to the file, while Settings keeps the slider's 12 and
            // records the floor as disabled.
            tap("FPS floor"); expect("privevel_fg_min_fps", "0")
            assertEquals(false, Settings.fpsFloorEnabled(ctx, pkg))
            assertEquals(12, Settings.fpsFloor(ctx, pkg))
        }
    }

    @Test
    fun shareReportSaveCrashLogAndDiagnosticRun() {
        // A log left over from an earlier run, so the test can check that arming clears it.
        RootFixture.game(pkg, mapOf("privevel_diag_log" to "old run"))
        // The target file that the create-document result points at; the crash log is written into
        // it.
        val out = File.createTempFile("crash", ".txt").apply { deleteOnExit() }
        open().use { s ->
            compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("stutters")
            tap("Share report")
            var sent: Intent? = null
            // Polls the shadow activity for the next started intent, since the share can arrive
            // after the click returns.
            RootFixture.waitFor("chooser") { s.onActivity { sent = shadowOf(it).nextStartedActivity }; sent != null }
            assertEquals(Intent.ACTION_CHOOSER, sent!!.action)
            // The untyped getParcelableExtra is deprecated, hence the suppression.
            @Suppress("DEPRECATION") val send = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
            // The report must open with a code fence and hold the game line, the notes, a CONFIG
            // section with FG off, the engine and a DEVICE section.
            assertTrue(text, text.startsWith("```\n") && "Game: Example Game ($pkg)" in text && "Notes: stutters" in text &&
                "CONFIG\n  FG: off" in text && "Engine: Software" in text && "DEVICE\n" in text)

            tap("Save crash log")
            s.onActivity {
                // The save button must start ACTION_CREATE_DOCUMENT for a result; the test answers
                // RESULT_OK with the temp file's URI as if the user had picked it.
                val req = shadowOf(it).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.action)
                shadowOf(it).receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
            }
            // Waits until the written file contains a tombstones section.
            RootFixture.waitFor("crash log") { out.readText().contains("== tombstones") }
            assertTrue(out.readText().startsWith("PriveVel diagnostic report"))

            tap("Arm diagnostic run")
            expect("privevel_diag", "1")
            // Arming writes the diag flag and removes the old log.
            assertEquals(null, file("privevel_diag_log"))
            // Dropping to STARTED and then back to RESUMED is how the test leaves and returns to
            // the screen; the log written in between must appear after resume, and the flag must
            // go back to 0.
            s.moveToState(Lifecycle.State.STARTED)
            RootFixture.game(pkg, mapOf("privevel_diag_log" to "hook loaded\nWARN slow capture\n"))
            s.moveToState(Lifecycle.State.RESUMED)
            compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("WARN slow capture")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("hook loaded").assertExists()
            expect("privevel_diag", "0")
        }
    }
}
