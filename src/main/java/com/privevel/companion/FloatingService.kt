/*
 * Runs as a foreground service that polls the focused app about once a second on an IO coroutine
 * and, while an enabled game is in front, keeps a touchable overlay for that game in step with it.
 * Each watch tick shows or hides the bubble on the main thread, runs the enabled global refresh,
 * thermal and stats steps, and hands the overrides back when the game leaves. Tapping the bubble
 * runs expand, which loads the game's stored values on IO, builds the panel with fillPanel and
 * arms scheduleCollapse. Every pick in the panel writes through its own IO coroutine and re-arms
 * the collapse.
 */
package com.privevel.companion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.os.IBinder
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/**
 * The in-game watcher, a foreground service. About once a second it reads the focused app; while
 * an enabled game is in front it shows a small fps bubble over it (unless the game's menu is
 * hidden) and keeps the global refresh, thermal and stats options asserted. Tapping the bubble
 * opens the game's panel; it collapses again 5 s after the last touch.
 */
class FloatingService : Service() {
    /**
     * Package the overlay was built for. addBubble sets it and fillPanel copies it, so moving to
     * another game needs the overlay removed and added again.
     */
    var targetPkg = ""
    /**
     * Starting positions for the panel's sliders. Before each fillPanel, expand reloads every one
     * of these from the stored files, falling back to these same defaults.
     */
    var hdrGamma = 22
    var hdrBoost = 30
    var hdrCt = 100
    var hdrPw = 203
    var hdrSat = 100
    var upSharp = 20
    /**
     * Pending collapse timer. scheduleCollapse replaces it and hideBubble cancels it.
     */
    var collapseJob: Job? = null
    /**
     * SupervisorJob stops one failed child, such as a panel write, from cancelling the watch loop
     * or the other writes. onDestroy cancels the whole scope.
     */
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var prevCpuTicks: RootConfig.CpuTicks? = null

    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val wm by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private val screen by lazy { (getSystemService(DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY) }
    /** Highest supported refresh rate of the default display, truncated (119.88 gives 119); 0 when none. */
    private val panelMax by lazy { screen.supportedModes.maxOfOrNull { it.refreshRate }?.toInt() ?: 0 }

    // Enabled game in front at the last tick ("" = none); only the watch loop touches it.
    private var inFront = ""
    /**
     * Non-null exactly while the overlay is attached to the window manager. showBubble uses it to
     * decide whether the views must be added.
     */
    private var root: LinearLayout? = null
    private lateinit var bubble: TextView
    /**
     * Stays set after the overlay is removed. collapse checks that it is initialized because
     * collapse can run before any bubble has been made.
     */
    private lateinit var panel: ScrollView

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN)
        )
        // The channel is created first so the notification can be posted on it.
        startForeground(1, Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name)).setOngoing(true).build())
        // The loop stays on IO and switches to Main only for view work inside watch.
        // exemptBackgroundLimits runs once, before the first tick.
        ioScope.launch {
            exemptBackgroundLimits()
            while (isActive) {
                // One failed tick (a shell or window error) must not end the watcher.
                try { watch() } catch (e: Exception) { ofgLogE("watch: $e") }
                // The delay comes after each tick, so ticks are WATCH_MS apart plus however long
                // watch took.
                delay(WATCH_MS)
            }
        }
    }

    override fun onDestroy() {
        // The watch loop is stopped before the overlay is removed. onDestroy runs on the main
        // thread, which hideBubble's window calls need.
        ioScope.cancel()
        mainScope.cancel()
        hideBubble()
        super.onDestroy()
    }

    /** One watch tick: follows the focused app and keeps the in-game state in line with it. */
    private suspend fun watch() {
        val fg = RootConfig.foregroundPackage()
        // A null focus result counts as no game, just like an app that is not enabled.
        val game = fg?.takeIf { it in RootConfig.readEnabled() } ?: ""
        // A change covers leaving a game, entering one, and going straight from one enabled game
        // to another. In the last case the old overlay is removed, so addBubble rebuilds it for
        // the new package.
        if (game != inFront) {
            if (inFront.isNotEmpty()) {
                // The game left: bubble off, then the refresh and thermal overrides handed back.
                withContext(Dispatchers.Main) { hideBubble() }
                // Both overrides are handed back whenever a game leaves, whatever the Force max
                // refresh and Thermal unlock switches say at that moment.
                restoreForcedRefresh(this)
                restoreThermalMitigation()
            }
            ofgLogI(if (game.isEmpty()) "left: $inFront" else "in front: $game")
            inFront = game
        }
        if (game.isEmpty()) return
        // With the menu hidden, the fps read is skipped and hideBubble runs on every tick. Once
        // nothing is attached, hideBubble only cancels the timer.
        val hidden = Settings.isMenuHidden(this, game)
        val fps = if (hidden) null else readFpsPair(game)
        withContext(Dispatchers.Main) { if (hidden) hideBubble() else showBubble(game, fps) }
        // These run on every tick while the game is in front and the matching switch is on, not
        // just when the game first comes to the front.
        if (Settings.forceMaxRefresh(this)) {
            checkRefreshForced(this, panelMax)
            checkRefreshCeiling(panelMax)
        }
        if (Settings.thermalUnlock(this)) checkThermalUnlocked(panelMax)
        val mask = Settings.counterExtMask(this)
        // `and` binds tighter than `!=`, so this tests whether the mask shares any bit with
        // EXT_NEEDS_SAMPLING. Sampling also requires the counter to be shown.
        if (Settings.counterShow(this) && mask and Settings.EXT_NEEDS_SAMPLING != 0) writeSysStatsSample(mask, this, game)
    }

    private fun showBubble(pkg: String, fps: Pair<Int, Int>?) {
        if (root == null) addBubble(pkg)
        // The pair is shown as first → second, for example 40 → 80. A dash is shown when no pair
        // is available.
        bubble.text = fps?.let { "${it.first} → ${it.second}" } ?: "–"
    }

    private fun addBubble(pkg: String) {
        targetPkg = pkg
        bubble = chip("").apply {
            setBackgroundColor(getColor(R.color.brand_teal))
            // panel is assigned on the next line, before any click can reach this listener.
            setOnClickListener { if (panel.visibility == View.VISIBLE) collapse() else expand() }
        }
        panel = ScrollView(this).apply { visibility = View.GONE; setBackgroundColor(getColor(R.color.brand_teal)) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(bubble); addView(panel) }
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE
        // leaves key input with the app underneath. WRAP_CONTENT lets the window grow when the
        // panel becomes visible.
        wm.addView(root, WindowManager.LayoutParams(
            WRAP_CONTENT, WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START })
    }

    private fun hideBubble() {
        // The collapse timer is cancelled together with the overlay it belongs to. Setting root to
        // null makes the next showBubble add a fresh overlay.
        collapseJob?.cancel()
        root?.let { wm.removeView(it) }
        root = null
    }

    fun scheduleCollapse() {
        // Cancelling the earlier timer means only the delay from the latest touch can collapse the
        // panel.
        collapseJob?.cancel()
        @Suppress("UNCHECKED_CAST")
        collapseJob = mainScope.launch(block = CollapseAfterDelay(this, null) as suspend CoroutineScope.() -> Unit)
    }

    fun collapse() {
        if (::panel.isInitialized) panel.visibility = View.GONE
    }

    /** Opens the panel with the game's stored values (defaults where a file is absent). */
    private fun expand() {
        // This runs on Main, and each load hops to IO one after another. That way every field
        // below is set before fillPanel reads it.
        mainScope.launch {
            val fg = load(::LoadFgToggle) ?: 0
            val target = load(::LoadTargetFps) ?: 0
            val engine = load(::LoadFlowEngine) ?: 0
            val warp = load(::LoadWarpScale) ?: 100
            val up = load(::LoadUpscaler) ?: 0
            upSharp = load(::LoadUpSharp) ?: 20
            val hdr = load(::LoadHdr) ?: 0
            hdrPw = load(::LoadHdrPw) ?: 203
            hdrBoost = load(::LoadHdrBoost) ?: 30
            hdrGamma = load(::LoadHdrGamma) ?: 22
            hdrCt = load(::LoadHdrContrast) ?: 100
            hdrSat = load(::LoadHdrSaturation) ?: 100
            fillPanel(fg, target, engine, warp, up, hdr)
            panel.visibility = View.VISIBLE
            scheduleCollapse()
        }
    }

    /**
     * Runs one stored-value loader on the IO dispatcher and returns its Int or null. expand
     * replaces a null with its default.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun load(loader: (FloatingService, Continuation<Int>?) -> Any): Int? =
        withContext(Dispatchers.IO, loader(this, null) as suspend CoroutineScope.() -> Int?)

    private fun fillPanel(fg: Int, target: Int, engine: Int, warp: Int, up: Int, hdr: Int) {
        // Captured once, so every write from this panel names the game the panel was built for.
        val pkg = targetPkg
        // The multiplier a target rate runs at: the stored one, 2x when frame generation is off.
        var mult = fg.coerceAtLeast(2)
        // Truncated rates with duplicates removed, in ascending order. Modes at 60, 90, 120 and
        // 120 give three rate chips.
        val rates = screen.supportedModes.map { it.refreshRate.toInt() }.distinct().sorted()
        // This bar is inverted: its progress is 100 - upSharp, so the default 20 opens at 80. It
        // is shown only for upscaler choices 2 and above.
        val sharp = seek("Sharpness", 100, 100 - upSharp, UpSharpListener(this)).apply { shown(up >= 2) }
        val hdrSliders = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            shown(hdr == 1)
            // Integer division: a stored 203 opens at (203 - 100) / 10 = 10.
            addView(seek("Paperwhite", 90, (hdrPw - 100) / 10, PwSeekListener(this@FloatingService)))
            addView(seek("Boost", 100, hdrBoost, HdrBoostListener(this@FloatingService)))
            // Gamma opens on an 8-step bar at hdrGamma - 18, so 22 gives 4. Contrast and
            // Saturation subtract 50, so 100 gives 50.
            addView(seek("Gamma", 8, hdrGamma - 18, GammaSeekListener(this@FloatingService)))
            addView(seek("Contrast", 100, hdrCt - 50, HdrContrastListener(this@FloatingService)))
            addView(seek("Saturation", 100, hdrSat - 50, SatSeekListener(this@FloatingService)))
        }
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(8), dp(8), dp(8)) }
        // Off/2x/3x set the multiplier (and clear the target); a rate sets an adaptive target.
        body.addView(options("FG", listOf("Off" to 0, "2x" to 2, "3x" to 3) + rates.map { "$it fps" to it },
            if (target > 0) target else if (fg >= 2) fg else 0) { v ->
            when {
                // Values 2 and 3 are multipliers and anything larger is a rate. Initially, a
                // stored target of 90 marks the 90 fps chip, while no target with a stored 3 marks
                // 3x.
                v == 0 -> io { SetMultiplier(pkg, false, 0) }
                // SetPanelMax and SetMultiplier share one IO coroutine, so they run in that order.
                v <= 3 -> { mult = v; io { SetPanelMax(pkg, panelMax); SetMultiplier(pkg, true, v) } }
                else -> { val m = mult; io { SetTargetFps(pkg, panelMax, m, v) } }
            }
        })
        body.addView(options("Engine", listOf("Auto" to 0, "Hardware" to 1, "Software" to 2, "Video" to 4), engine) { v ->
            io { SetFlowEngine(pkg, v) }
        })
        body.addView(options("Flow scale", listOf("25%" to 25, "50%" to 50, "75%" to 75, "Full" to 100), warp) { v ->
            io { SetWarpScale(pkg, v) }
        })
        // Choices are indexed 0 to 4 in list order, so FSR1 stores 3.
        body.addView(options("Upscaler", listOf("Bilinear", "Bicubic", "Bicubic+", "FSR1", "SGSR").mapIndexed { i, n -> n to i }, up) { v ->
            io { SetUpscaler(pkg, v) }
            sharp.shown(v >= 2)
        })
        body.addView(sharp)
        body.addView(options("HDR", listOf("Off" to 0, "On" to 1), hdr) { v ->
            io { SetHdr(pkg, v) }
            hdrSliders.shown(v == 1)
        })
        body.addView(hdrSliders)
        // A ScrollView holds a single child, so the old body is removed before each rebuild.
        panel.removeAllViews()
        panel.addView(body)
    }

    /** A labelled row of choices; the chosen one is marked, and each pick restarts the collapse delay. */
    private fun options(label: String, opts: List<Pair<String, Int>>, selected: Int, pick: (Int) -> Unit) =
        LinearLayout(this).apply {
            addView(chip(label))
            // A stored value that matches no choice leaves every chip unmarked until one is
            // picked.
            val chips = opts.map { (text, v) -> chip(text).apply { mark(v == selected) } }
            chips.forEachIndexed { i, c ->
                addView(c)
                c.setOnClickListener {
                    chips.forEachIndexed { j, o -> o.mark(j == i) }
                    pick(opts[i].second)
                    scheduleCollapse()
                }
            }
        }

    /**
     * A label chip beside a 200 dp SeekBar whose progress runs from 0 to max. Changes reach the
     * app through the listener.
     */
    private fun seek(label: String, max: Int, progress: Int, listener: SeekBar.OnSeekBarChangeListener) =
        LinearLayout(this).apply {
            addView(chip(label))
            addView(SeekBar(this@FloatingService).apply {
                this.max = max
                this.progress = progress
                setOnSeekBarChangeListener(listener)
            }, LinearLayout.LayoutParams(dp(200), WRAP_CONTENT))
        }

    private fun chip(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(Color.WHITE)
        setPadding(dp(10), dp(6), dp(10), dp(6))
    }

    private fun TextView.mark(on: Boolean) {
        setBackgroundColor(if (on) getColor(R.color.brand_cyan) else Color.TRANSPARENT)
        setTextColor(if (on) Color.BLACK else Color.WHITE)
    }

    private fun View.shown(on: Boolean) { visibility = if (on) View.VISIBLE else View.GONE }

    /**
     * Each call starts its own IO coroutine, so blocks from separate picks have no ordering
     * between them.
     */
    private fun io(block: () -> Unit) { ioScope.launch { block() } }

    /**
     * Rounds down: at density 2.75, dp(8) gives 22 pixels.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    private companion object {
        const val WATCH_MS = 1000L
        const val CHANNEL = "floating"
    }
}

/**
 * Both logging helpers discard their message, so calls produce no output.
 */
internal fun ofgLogE(msg: String) {}

internal fun ofgLogI(msg: String) {}
