/*
 * Robolectric Compose tests for the global settings activity: the counter card, the theme chips
 * and switches, and the update flow. A RuleChain runs the device resource around the compose rule.
 * The resource first prepares two enabled games, a stored counter position and a local release
 * server holding v1.1 (a module zip and an APK); only then does the rule launch the activity.
 * After the activity is torn down, the resource stops the server, clears the update URL property
 * and deletes the release directory. counterFiles waits until every enabled game holds a value,
 * and shows tests whether any node has the given text.
 */
package com.privevel.companion

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import com.privevel.companion.RootFixture.read
import com.privevel.companion.RootFixture.waitFor
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Jobs 6, 7 and 8: the global settings screen (counter card, theme and switches, update). */
@RunWith(RobolectricTestRunner::class)
class GlobalSettingsTest {
    /**
     * A getter, so each use fetches the current test's application context.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private val games = listOf("com.example.racer", "com.example.shooter")
    /**
     * A new temporary release directory for each test instance; the device resource deletes it
     * afterwards.
     */
    private val release = Files.createTempDirectory("release").toFile()
    /**
     * Set in the device resource's before(), which runs before any test body.
     */
    private lateinit var server: HttpServer

    /**
     * Writes the release JSON with the tag and the notes that the update card must show.
     */
    private fun tag(t: String) = File(release, "release.json").writeText("""{"tag_name":"$t","body":"Smoother frame pacing"}""")

    // Before the screen opens: two enabled games, a stored counter position, and release v1.1
    // (module zip and APK) on the release server.
    private val device = object : ExternalResource() {
        override fun before() {
            RootFixture.reset()
            games.forEach { RootFixture.game(it) }
            // printf writes each package on its own line into RootConfig.FILE, enabling both
            // games.
            RootFixture.sh("mkdir -p ${RootConfig.DIR}; printf '%s\\n' ${games.joinToString(" ")} > ${RootConfig.FILE}")
            Settings.setCounterPos(ctx, Settings.POS_BOTTOM_RIGHT)
            tag("v1.1")
            ZipOutputStream(File(release, "module-1.1.zip").outputStream()).use {
                it.putNextEntry(ZipEntry("module.prop"))
                it.write("id=privevel\nversion=1.1\n".toByteArray())
            }
            // Not a real APK, so the first Install in the update test must fail at the app step.
            File(release, "app-1.1.apk").writeText("apk")
            // Also sets companion.update.url to the server's /latest, which after() clears.
            server = ReleaseServer.start(release)
        }

        override fun after() {
            server.stop(0)
            System.clearProperty("companion.update.url")
            release.deleteRecursively()
        }
    }
    /**
     * Not a rule on its own: it runs only inside the chain, after the device is set up.
     */
    private val compose = createAndroidComposeRule<GlobalSettingsActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(device).around(compose)

    private fun SemanticsNodeInteractionsProvider.shows(text: String) =
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for each game in turn, up to 10 s per game.
     */
    private fun counterFiles(name: String, value: String) = games.forEach { g ->
        waitFor("$name=$value in $g") { read("/data/user/0/$g/files/$name") == value }
    }

    @Test
    fun counterCardStartsFromStoredSettingsAndPushesEachChangeToEveryEnabledGame() {
        compose.onNodeWithText("Bottom-right").assertIsSelected()
        compose.onNodeWithText("RAM").performClick()
        // RAM alone gives mask 16; adding GPU gives 16 + 8 = 24.
        counterFiles("privevel_counter_ext", "16")
        compose.onNodeWithText("GPU").performClick()
        counterFiles("privevel_counter_ext", "24")
        assertEquals(24, Settings.counterExtMask(ctx))
        // The stored bottom-right position is pushed as 3.
        counterFiles("privevel_counter_pos", "3")

        // The switch has no text of its own, so it is found as the toggleable node whose sibling
        // is labelled Show counter.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Show counter"))).performClick()
        counterFiles("privevel_counter", "0")
        assertFalse(Settings.counterShow(ctx))
        // With the counter hidden, the chips are disabled but keep their selection.
        compose.onNodeWithText("GPU").assertIsNotEnabled().assertIsSelected()
        compose.onNodeWithText("Bottom-right").assertIsNotEnabled().assertIsSelected()
    }

    @Test
    fun themeChipsStoreTheThemeAndTheOpenScreenFollowsSwitchesStoreTheirSettings() {
        val window = compose.activity.window
        fun lightBars() = WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars
        // Dark appears twice to check that going back from Light works as well.
        for ((label, theme, light) in listOf(
            Triple("Dark", Settings.THEME_DARK, false),
            Triple("Light", Settings.THEME_LIGHT, true),
            Triple("Dark", Settings.THEME_DARK, false),
            Triple("System", Settings.THEME_SYSTEM, true), // Robolectric's system is in light mode
        )) {
            compose.onNodeWithText(label).performScrollTo().performClick().assertIsSelected()
            // Lets the theme change recompose and update the window before the bars are read.
            compose.waitForIdle()
            assertEquals(theme, Settings.theme(ctx))
            assertEquals(label, light, lightBars())
        }
        compose.onNodeWithText("Thermal unlock").performScrollTo().performClick().assertIsOn()
        compose.onNodeWithText("Force max refresh").performScrollTo().performClick().assertIsOn()
        assertTrue(Settings.thermalUnlock(ctx))
        assertTrue(Settings.forceMaxRefresh(ctx))
    }

    @Test
    fun updateInstallsModuleAndAppWithProgressOffersRebootAndReportsUpToDateOrError() {
        // The automatic check on opening finds v1.1 and its notes.
        compose.waitUntil(10_000) { compose.shows("Version 1.1 available") }
        compose.onNodeWithText("Smoother frame pacing").assertExists()

        // pm refuses a file that is no APK: the update reports the failure, no reboot is pending.
        compose.onNodeWithText("Install").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.shows("Update failed: app install failed (signature mismatch?)") }
        // A failed install must leave no reboot pending.
        assertEquals(null, Settings.pendingRebootVersion(ctx))

        // The APK is held back until the progress line is seen.
        val apk = CountDownLatch(1)
        // HttpServer picks the longest matching context, so this path overrides the directory
        // handler's "/".
        server.createContext("/app-1.1.apk") { ex ->
            apk.await(10, TimeUnit.SECONDS)
            // The length of 4 matches the four bytes written next.
            ex.sendResponseHeaders(200, 4)
            ex.responseBody.use { it.write("PKpk".toByteArray()) }
        }
        compose.onNodeWithText("Install").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.shows("Downloading app…") }
        // The module zip's module.prop is already in modules_update before the app download
        // completes.
        assertEquals("id=privevel\nversion=1.1\n", read("/data/adb/modules_update/privevel/module.prop"))
        apk.countDown()
        compose.waitUntil(10_000) { compose.shows("Reboot") }
        // The downloaded APK bytes end up in the file that pm is given under /data/local/stubs/pm.
        assertEquals("PKpk", read("/data/local/stubs/pm/privevel-update.apk"))
        // The successful install records 1.1 as the version awaiting reboot.
        assertEquals("1.1", Settings.pendingRebootVersion(ctx))

        // A release tagged with the app's own version 1.0 must read as up to date.
        tag("v1.0")
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.shows("Up to date (1.0)") }

        // With the server gone, the check must report the network error.
        server.stop(0)
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.shows("no network or no release found") }
    }
}
