/*
 * Robolectric tests for FloatingService. The service reads the focused package from
 * /data/local/stubs/focus and the enabled games from RootConfig.FILE, and it reads and writes each
 * game's files. start() creates and starts the service. views() lists the windows it has added
 * through the shadow window manager, while all() and tap() find and click views inside them. The
 * first test follows focus changes across an enabled game, an installed but not enabled one and an
 * enabled game whose menu is hidden, checking the bubble, the forced refresh rate and the stats
 * file. The second test opens the panel, checks that its controls write the game files, and checks
 * that the panel collapses after 5 s.
 */
package com.privevel.companion

import android.content.Context
import android.os.Looper
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.privevel.companion.RootFixture.game
import com.privevel.companion.RootFixture.read
import com.privevel.companion.RootFixture.sh
import com.privevel.companion.RootFixture.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** Job 11: FloatingService watches the focused app, shows the bubble and opens the game's panel. */
@RunWith(RobolectricTestRunner::class)
class FloatingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val game = "com.example.game"
    private val files = "/data/user/0/$game/files"
    /**
     * The minimum refresh rate setting file: forcing writes 120 here, and restoring removes it, so
     * read returns null.
     */
    private val minRefresh = "/data/local/stubs/settings/system/min_refresh_rate"
    /**
     * Kept so that tearDown can destroy the service even when a test fails.
     */
    private var controller: ServiceController<FloatingService>? = null

    @Before fun setUp() {
        RootFixture.reset()
        // Two enabled packages, one per line: the game and the game whose menu the first test
        // hides.
        sh("mkdir -p /data/adb/privevel; printf '$game\\ncom.example.hidden\\n' > ${RootConfig.FILE}")
        // A 60/120 Hz panel, so forcing the maximum gives 120.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1080, 2400, 60f), Display.Mode(1080, 2400, 120f))
    }

    @After fun tearDown() { controller?.destroy() }

    private fun focus(pkg: String) = sh("mkdir -p /data/local/stubs; echo $pkg > /data/local/stubs/focus")

    private fun start() {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        controller = Robolectric.buildService(FloatingService::class.java).create().startCommand(0, 1)
    }

    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * Pre-order depth-first walk: a matching parent comes before its children, and children come
     * in index order, so index 0 is the first match in the tree.
     */
    private fun <T : View> all(v: View, c: Class<T>): List<T> =
        (if (c.isInstance(v)) listOf(c.cast(v)!!) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), c) } else emptyList())

    /**
     * When several TextViews share the text, clicks the last one in tree order.
     */
    private fun tap(root: View, text: String) = all(root, TextView::class.java).last { it.text == text }.performClick()

    @Test
    fun watcherFollowsTheGameInFront() {
        Settings.setForceMaxRefresh(app, true)
        // CPU and RAM only, so the stats line must carry numbers for cpu and ram and −1 for gpu
        // and temp.
        Settings.setCounterExtMask(app, Settings.EXT_CPU or Settings.EXT_RAM)
        Settings.setMenuHidden(app, "com.example.hidden", true)
        // The bubble shows these two numbers as "60 → 120".
        game(game, mapOf("privevel_fps" to "real=60 presented=120"))
        // Installed, with a files directory, but not in the enabled list.
        game("com.example.other")
        focus(game)
        start()

        // Exactly one window, whose first TextView is the bubble's fps text.
        waitFor("bubble") { views().size == 1 && all(views()[0], TextView::class.java)[0].text == "60 → 120" }
        waitFor("forced 120 Hz") { read(minRefresh)?.trim() == "120" }
        waitFor("stats") { read("$files/privevel_stats")?.matches(Regex("cpu=-?\\d+ gpu=-1 ram=\\d+ temp=-1")) == true }

        // An installed game that is not enabled: the bubble goes and the refresh is handed back.
        focus("com.example.other")
        waitFor("bubble gone, refresh restored") { views().isEmpty() && read(minRefresh) == null }

        // An enabled game whose menu is hidden is still forced, but gets no bubble.
        focus("com.example.hidden")
        waitFor("hidden game forced") { read(minRefresh)?.trim() == "120" }
        assertTrue(views().isEmpty())
    }

    @Test
    fun bubbleOpensThePanelWhoseControlsWriteTheGame() {
        // Stored values that the panel's seek bars must open at.
        game(game, mapOf("privevel_fg" to "2", "privevel_upscaler" to "3", "privevel_upsharp" to "30", "privevel_hdr" to "1",
            "privevel_hdr_pw" to "300", "privevel_hdr_boost" to "40", "privevel_hdr_g" to "24", "privevel_hdr_ct" to "110",
            "privevel_hdr_sat" to "120"))
        focus(game)
        start()
        waitFor("bubble") { views().size == 1 }
        val root = views()[0] as ViewGroup
        // The panel is the root window's second child; it stays hidden until the bubble is
        // clicked.
        val panel = root.getChildAt(1)
        all(root, TextView::class.java)[0].performClick()
        waitFor("panel") { panel.visibility == View.VISIBLE }

        // Sharpness (inverted), then paperwhite, boost, gamma, contrast, saturation: stored values.
        val bars = all(root, SeekBar::class.java)
        // Stored to progress, traced from the data: sharpness 30 → 100 − 30 = 70, paperwhite 300 →
        // 20, boost 40 → 40, gamma 24 → 24 − 18 = 6, contrast 110 → 110 − 50 = 60, saturation 120
        // → 70.
        assertEquals(listOf(70, 20, 40, 6, 60, 70), bars.map { it.progress })
        // Each move writes back the same way: sharpness 90 → 10, paperwhite 5 → 150, boost 70 →
        // 70, gamma 4 → 22, contrast 30 → 80, saturation 30 → 80.
        val moves = listOf(90, 5, 70, 4, 30, 30)
        bars.zip(moves).forEach { (sb, p) ->
            val l = shadowOf(sb).onSeekBarChangeListener
            // Replays a full drag, with start, a user change and stop, so listeners that act only
            // on touch start or stop also run.
            l.onStartTrackingTouch(sb); l.onProgressChanged(sb, p, true); l.onStopTrackingTouch(sb)
        }
        // Chips picked by text; tap takes the last match when the same label appears more than
        // once.
        listOf("3x", "Hardware", "50%", "SGSR", "Off").forEach { tap(root, it) }

        // Besides the chip files, 3x also writes target fps 0 and panel max 120.
        val want = mapOf("privevel_upsharp" to "10", "privevel_hdr_pw" to "150", "privevel_hdr_boost" to "70",
            "privevel_hdr_g" to "22", "privevel_hdr_ct" to "80", "privevel_hdr_sat" to "80", "privevel_fg" to "3",
            "privevel_target_fps" to "0", "privevel_panel_max" to "120", "privevel_flow" to "1",
            "privevel_warpscale" to "50", "privevel_upscaler" to "4", "privevel_hdr" to "0")
        waitFor("writes") { want.all { (f, v) -> read("$files/$f") == v } }

        // 5 s after the last touch the panel collapses (on the main looper's clock).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertEquals(View.VISIBLE, panel.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(View.GONE, panel.visibility)
    }
}
