/*
 * Tests the diagnostics report and its screen on a fixture device that has root, a /data/adb/ksu
 * directory and an enabled injection module under /data/adb/modules. Diagnostics.run produces a
 * Report whose rows fall into required, capability and evidence groups; row() looks a title up
 * across all three groups. One test checks the screen's text and that Re-run notices a module
 * installed after the first run. Another checks which rows fail without root, and a third walks
 * the module row through its disabled, removal, staged-update and version-mismatch messages.
 */
package com.privevel.companion

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.privevel.companion.Diagnostics.Status
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: device diagnostics. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    // A standard test dispatcher runs effects and their resumptions on the main thread, as the
    // device does; the default unconfined one resumes withContext(IO) on the IO thread, where its
    // state write can race the first layout and be lost.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Each test starts with the fixture reset, which also makes the shell root again, and with an
     * active injection module but no app module.
     */
    @Before
    fun kernelSuWithZygiskNext() {
        RootFixture.reset()
        RootFixture.sh(
            "mkdir -p /data/adb/ksu /data/adb/modules/zygisksu\n" +
                "echo name=Zygisk Next > /data/adb/modules/zygisksu/module.prop",
        )
    }

    /**
     * Installs the app's module with the given version in its module.prop.
     */
    private fun module(version: String) =
        RootFixture.sh("mkdir -p /data/adb/modules/privevel; echo version=$version > /data/adb/modules/privevel/module.prop")

    /**
     * Runs the checks directly, without the screen.
     */
    private fun run() = Diagnostics.run(ApplicationProvider.getApplicationContext())

    /**
     * single throws unless exactly one row across the three groups has this title.
     */
    private fun Diagnostics.Report.row(title: String) = (required + capability + evidence).single { it.title == title }

    @Test
    fun screenShowsTheChecksAndReRunPicksUpTheModule() {
        ActivityScenario.launch(DiagnosticsActivity::class.java).use {
            // Re-run appears once the first check has finished.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Re-run")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Module not installed", substring = true).assertExists()

            // The module is added after the first run, so only a re-run can report it as
            // installed.
            module("1.0")
            compose.onNodeWithText("Re-run").performClick()
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText("Installed and enabled (1.0).")).fetchSemanticsNodes().isNotEmpty()
            }
            listOf("Required", "Capability", "Evidence", "Root access", "Superuser granted to the companion app.",
                "Zygisk Next module active on KernelSU.", "Writable. No games selected yet — toggle one on in the app list.",
            ).forEach { compose.onNodeWithText(it).assertExists() }
            // Robolectric's EGL gives no extension strings, so "GPU features" is the one required
            // FAIL and the screen says not ready.
            compose.onNodeWithText("Not ready").assertExists()
        }
        // Run again after the scenario has closed, to check the same state through the report
        // itself.
        val r = run()
        assertEquals(listOf("GPU features"), r.required.filter { it.status == Status.FAIL }.map { it.title })
        // distinct() collapses the four statuses, so a single-element PASS list means all four
        // rows passed.
        assertEquals(listOf(Status.PASS), listOf("Root access", "Injection (Zygisk)", "PriveVel module", "Config storage")
            .map { r.row(it).status }.distinct())
    }

    @Test
    fun withoutRootTheRootRowsNeedRoot() {
        module("1.0")
        // Switches the fixture shell to an unprivileged setpriv shell (uid and gid 65534) and has
        // RootConfig look for root again.
        RootFixture.asUser()
        val r = run()
        assertEquals(Status.FAIL, r.row("Root access").status)
        listOf("Injection (Zygisk)", "PriveVel module").forEach {
            assertEquals(Diagnostics.Result(it, Status.FAIL, "Needs root to check."), r.row(it))
        }
        // The history row is still reported as INFO without root.
        assertEquals(Status.INFO, r.row("Frame generation history").status)
        assertEquals(false, r.ready)
    }

    @Test
    fun moduleRowBranches() {
        // Removes both the module and any staged update before each setup, so that one case's
        // files do not leak into the next.
        fun moduleRow(setup: String): Diagnostics.Result {
            RootFixture.sh("rm -rf /data/adb/modules/privevel /data/adb/modules_update\n$setup")
            return run().row("PriveVel module")
        }
        val p = "/data/adb/modules/privevel"
        // A disable marker alone gives the disabled FAIL.
        assertEquals(
            Diagnostics.Result("PriveVel module", Status.FAIL, "Module is installed but DISABLED in the root manager. Enable it and reboot."),
            moduleRow("mkdir -p $p; echo version=1.0 > $p/module.prop; touch $p/disable"),
        )
        // With both disable and remove present, the removal message is the one reported.
        assertEquals(
            Diagnostics.Result("PriveVel module", Status.FAIL, "Module is marked for removal — it will be gone after the next reboot. Reinstall the zip to keep it."),
            moduleRow("mkdir -p $p; echo version=1.0 > $p/module.prop; touch $p/disable $p/remove"),
        )
        // A staged update with a different version gives a WARN that names both versions.
        assertEquals(
            Diagnostics.Result("PriveVel module", Status.WARN, "Update to 1.1 staged — reboot to apply (currently running 1.0)."),
            moduleRow("mkdir -p $p /data/adb/modules_update/privevel; echo version=1.0 > $p/module.prop\n" +
                "echo version=1.1 > /data/adb/modules_update/privevel/module.prop"),
        )
        // A module at 0.9 against the app's 1.0 gives the mismatch WARN.
        assertEquals(
            Diagnostics.Result("PriveVel module", Status.WARN, "Version mismatch: module 0.9 vs app v1.0. Update whichever is older."),
            moduleRow("mkdir -p $p; echo version=0.9 > $p/module.prop"),
        )
        // Only an active Zygisk module counts.
        RootFixture.sh("touch /data/adb/modules/zygisksu/disable")
        // The disable marker on the injection module is enough to fail the injection row.
        assertEquals(Status.FAIL, run().row("Injection (Zygisk)").status)
    }
}
