/*
 * Tests the first-run flow from MainActivity into the setup wizard. Every test starts with root
 * and overlay permission but no injection module. MainActivity must therefore send the user to
 * SetupWizardActivity, and the wizard must open at step 3, the first unfinished one. The test
 * walks Back, Next, two skips and Done, then checks that setup is stored as complete and that a
 * later start no longer opens the wizard. started() launches MainActivity, closes it and returns
 * the first activity it started, or null.
 */
package com.privevel.companion

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Job 5: the first-run setup wizard. */
@RunWith(RobolectricTestRunner::class)
class SetupWizardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun rootAndOverlayButNoZygisk() {
        RootFixture.reset()
        // Overlay permission is granted so that the overlay step counts as finished.
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun started(): Intent? {
        var next: Intent? = null
        // Captures the next started intent from inside onActivity, before use closes the scenario.
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            s.onActivity { next = shadowOf(it).nextStartedActivity }
        }
        return next
    }

    @Test
    fun firstRunOpensTheWizardAtTheFirstUnfinishedStepAndDoneCompletesSetup() {
        // With setup not complete, MainActivity must start the wizard.
        assertEquals(SetupWizardActivity::class.java.name, started()?.component?.className)

        ActivityScenario.launch(SetupWizardActivity::class.java).use { s ->
            compose.waitUntil(10_000) { compose.onAllNodes(hasStep(3)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Zygisk injector").assertExists()
            // Back and Next move one step at a time, from 3 to 2 and back to 3.
            compose.onNodeWithText("Back").performClick()
            compose.onNodeWithText("Step 2 of 5").assertExists()
            compose.onNodeWithText("Next").performClick()
            compose.onNodeWithText("Step 3 of 5").assertExists()
            // The last two steps can be skipped.
            compose.onNodeWithText("Skip for now").performClick()
            compose.onNodeWithText("Step 4 of 5").assertExists()
            compose.onNodeWithText("Skip for now").performClick()
            compose.onNodeWithText("Step 5 of 5").assertExists()
            compose.onNodeWithText("Done").performClick()
            compose.waitForIdle()
            // Done must store setup as complete.
            assertTrue(Settings.setupComplete(ApplicationProvider.getApplicationContext()))
        }
        // Every later start goes straight to the list (the watcher service may still start).
        assertNull(started()?.takeIf { it.component?.className == SetupWizardActivity::class.java.name })
    }

    /**
     * Matches the wizard's "Step n of 5" header.
     */
    private fun hasStep(n: Int) = androidx.compose.ui.test.hasText("Step $n of 5")
}
