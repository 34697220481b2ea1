/*
 * Drives MainActivity through ActivityScenario against RootFixture and Robolectric's package
 * manager. It checks list order, search, the system-app switch, module and Zygisk state, enabling
 * and disabling games, the overlay banner and navigation. Each test starts from a reset fixture, a
 * finished setup, granted overlay permission and five installed packages. It then edits fixture
 * files with sh and waits on the composed UI, because loading and writing finish asynchronously.
 * Rows are found by their package-name text, and a row's switch by being toggleable under that
 * text.
 */
package com.privevel.companion

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.privevel.companion.RootFixture.read
import com.privevel.companion.RootFixture.sh
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** Jobs 2, 3 and 4: the app list that MainActivity shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AppListTest {
    /**
     * An empty rule: the content comes from the activity each test launches, not from setContent.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Installs two plain apps, one with CATEGORY_GAME, one system app and one with the deprecated
     * FLAG_IS_GAME. The overlay is allowed, so the banner stays hidden unless a test denies it.
     */
    @Before
    fun setupDoneWithAGameASystemAppAndPlainApps() {
        RootFixture.reset()
        Settings.setSetupComplete(app, true)
        ShadowSettings.setCanDrawOverlays(true)
        install("com.example.zeta", "Zeta")
        install("com.example.beta", "beta")
        install("com.example.game", "Alpha Game", category = ApplicationInfo.CATEGORY_GAME)
        install("com.example.sys", "Sys Tool", flags = ApplicationInfo.FLAG_SYSTEM)
        @Suppress("DEPRECATION")
        install("com.example.old", "Omega", flags = ApplicationInfo.FLAG_IS_GAME)
    }

    private fun install(pkg: String, label: String, flags: Int = 0, category: Int = ApplicationInfo.CATEGORY_UNDEFINED) {
        // nonLocalizedLabel gives each package its label without resources. flags and category
        // decide whether it counts as a system app or a game.
        val ai = ApplicationInfo().also { it.packageName = pkg; it.nonLocalizedLabel = label; it.flags = flags; it.category = category }
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = pkg; it.applicationInfo = ai })
    }

    /**
     * Waits up to 10 s for at least one node with exactly that text, and fails the test on
     * timeout.
     */
    private fun waitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Package names of the rows shown, top to bottom. */
    private fun rows(): List<String> =
        compose.onAllNodes(hasText("com.", substring = true)).fetchSemanticsNodes()
            .sortedBy { it.positionInRoot.y }
            .map { n -> n.config[SemanticsProperties.Text].map { it.text }.first { it.startsWith("com.") } }

    /**
     * Relies on each row's switch sitting directly under a node that carries the package name.
     */
    private fun switchOf(pkg: String) = compose.onNode(isToggleable() and hasParent(hasText(pkg)))

    private fun started(s: ActivityScenario<MainActivity>): Intent? {
        var next: Intent? = null
        // Takes the next started activity intent from the shadow, or null when none was started.
        s.onActivity { next = shadowOf(it).nextStartedActivity }
        return next
    }

    @Test
    fun job2ListsEnabledThenGamesThenByLabelWithSearchSystemSwitchAndModuleState() {
        // zeta is enabled through the list file, and the module reports version v1.2.
        sh("mkdir -p /data/adb/privevel /data/adb/modules/privevel; echo com.example.zeta > ${RootConfig.FILE}; " +
            "echo version=v1.2 > /data/adb/modules/privevel/module.prop")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("Module: v1.2")
            // The enabled zeta comes first, then the two games, then the other apps. The system
            // app is absent while Show system apps is off.
            assertEquals(listOf("com.example.zeta", "com.example.game", "com.example.old", "com.example.beta", "com.privevel.companion"), rows())
            compose.onNodeWithText("Zygisk: none").assertExists()

            // Search ignores case and matches labels (aLPHA finds Alpha Game) as well as package
            // names (EXAMPLE.B finds com.example.beta).
            compose.onNodeWithText("Search").performTextInput("aLPHA")
            assertEquals(listOf("com.example.game"), rows())
            compose.onNodeWithText("Search").performTextClearance()
            compose.onNodeWithText("Search").performTextInput("EXAMPLE.B")
            assertEquals(listOf("com.example.beta"), rows())
            compose.onNodeWithText("Search").performTextClearance()

            val showSystem = compose.onNode(isToggleable() and hasAnySibling(hasText("Show system apps")))
            // The first click reveals the system app and the second hides it again.
            showSystem.performClick()
            waitText("Sys Tool")
            showSystem.performClick()
            compose.onNodeWithText("Sys Tool").assertDoesNotExist()

            // Refresh rereads the module and Zygisk state.
            sh("rm -r /data/adb/modules/privevel; mkdir /data/adb/modules/zygisksu")
            compose.onNodeWithContentDescription("Refresh").performClick()
            // With no module directory the module reads not installed, and the zygisksu directory
            // removes Zygisk: none.
            waitText("Module: not installed")
            compose.onNodeWithText("Zygisk: none").assertDoesNotExist()
        }

        // After RootFixture.asUser the launch shows the root banner, which Dismiss then removes.
        RootFixture.asUser()
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            waitText("Root not granted — selections can't be saved.")
            compose.onNodeWithContentDescription("Dismiss").performClick()
            compose.onNodeWithText("Root not granted", substring = true).assertDoesNotExist()

            // Root granted in the root manager meanwhile: coming back rechecks it.
            sh("mkdir -p /data/adb/modules/privevel; echo version=v1.3 > /data/adb/modules/privevel/module.prop")
            System.clearProperty("companion.shell")
            // Dropping to STARTED and back to RESUMED delivers a fresh ON_RESUME, after which the
            // new module version appears.
            s.moveToState(Lifecycle.State.STARTED)
            s.moveToState(Lifecycle.State.RESUMED)
            waitText("Module: v1.3")
        }
    }

    @Test
    fun job3SwitchWritesTheListAndTheGameFilesAndAFailedWriteChangesNothing() {
        RootFixture.game("com.example.game")
        // The game's private files directory, where enabling writes its privevel_ files.
        val files = "/data/user/0/com.example.game/files"
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("Alpha Game")
            switchOf("com.example.game").performClick()
            waitText("Saved. Restart the game to apply.")
            switchOf("com.example.game").assertIsOn()
            assertEquals("com.example.game\n", read(RootConfig.FILE))
            // Enabling writes the six per-game files, holding the listed values in the order of
            // the names.
            assertEquals(listOf("1", "0", "0", "0", "0", "18"),
                listOf("counter", "counter_size", "counter_pos", "counter_total", "counter_ext", "fg_min_fps")
                    .map { read("$files/privevel_$it") })

            // Disabling empties the list. The wait is needed because the switch settles
            // asynchronously.
            switchOf("com.example.game").performClick()
            compose.waitUntil(10_000) { runCatching { switchOf("com.example.game").assertIsOff() }.isSuccess }
            assertEquals("", read(RootConfig.FILE))

            // Two switches in quick succession: both land in the list.
            switchOf("com.example.game").performClick()
            switchOf("com.example.zeta").performClick()
            compose.waitUntil(10_000) { read(RootConfig.FILE) == "com.example.game\ncom.example.zeta\n" }

            // A plain file now sits where the config directory was, so the write fails. beta's
            // switch stays off and none of its files appears.
            sh("rm -r /data/adb/privevel; touch /data/adb/privevel")
            switchOf("com.example.beta").performClick()
            waitText("Failed to write config (need root).")
            switchOf("com.example.beta").assertIsOff()
            assertNull(read("/data/user/0/com.example.beta/files/privevel_counter"))
        }
    }

    @Test
    fun job4BannerAsksForTheOverlayPermissionAndWithItTheWatcherStarts() {
        // Without the permission the banner shows and no service has been started.
        ShadowSettings.setCanDrawOverlays(false)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            waitText("Display over other apps")
            assertNull(shadowOf(app).nextStartedService)
            compose.onNodeWithText("Open settings").performClick()
            // Open settings must request the overlay permission for this package, through a
            // package: data URI.
            val asked = started(s)!!
            assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
            assertEquals("package:${app.packageName}", asked.dataString)

            // Granted in settings: coming back hides the banner.
            ShadowSettings.setCanDrawOverlays(true)
            s.moveToState(Lifecycle.State.STARTED)
            s.moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("Display over other apps").assertDoesNotExist()
        }

        // With the permission granted at launch, MainActivity starts FloatingService.
        ShadowSettings.setCanDrawOverlays(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("Alpha Game")
            compose.onNodeWithText("Display over other apps").assertDoesNotExist()
            assertEquals(FloatingService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        }
    }

    @Test
    fun rowOpensItsSettingsWhoseReturnReloadsAndTopBarIconsOpenTheirScreens() {
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            waitText("Zeta")
            // Tapping a row opens AppSettingsActivity with the package and the label as extras.
            compose.onNodeWithText("Zeta").performClick()
            val open = started(s)!!
            assertEquals(AppSettingsActivity::class.java.name, open.component?.className)
            assertEquals("com.example.zeta" to "Zeta", open.getStringExtra("package") to open.getStringExtra("label"))

            // The settings screen enabled the game: its return reloads the list.
            sh("mkdir -p /data/adb/privevel; echo com.example.zeta > ${RootConfig.FILE}")
            // Delivering RESULT_OK for that intent acts as the return from the settings screen.
            // The list reloads and shows zeta switched on.
            s.onActivity { shadowOf(it).receiveResult(open, Activity.RESULT_OK, null) }
            compose.waitUntil(10_000) { runCatching { switchOf("com.example.zeta").assertIsOn() }.isSuccess }

            // Each top-bar icon is found by its content description and must start its own
            // activity.
            compose.onNodeWithContentDescription("Diagnostics").performClick()
            assertEquals(DiagnosticsActivity::class.java.name, started(s)?.component?.className)
            compose.onNodeWithContentDescription("Global settings").performClick()
            assertEquals(GlobalSettingsActivity::class.java.name, started(s)?.component?.className)
        }
    }
}
