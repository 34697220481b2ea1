package com.privevel.companion

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Test helper: the device state that the Shell stand-in's commands see (/data/adb, /data/user,
 * and the stubs/bin commands' files under /data/local/stubs), and whether that shell is root.
 */
object RootFixture {
    private const val NON_ROOT = "setpriv --reuid=65534 --regid=65534 --clear-groups sh"

    /** Runs [script] as this (root) test process, with stubs/bin first on PATH; its stdout. */
    fun sh(script: String): String {
        val bin = File("stubs/bin").absolutePath
        val p = ProcessBuilder("sh", "-c", "export PATH=\"$bin:\$PATH\"\n$script").redirectErrorStream(true).start()
        return p.inputStream.bufferedReader().readText().trim().also { p.waitFor() }
    }

    /** Empties the device state and makes the shell root again. */
    fun reset() {
        sh("rm -rf /data/adb /data/user /data/local; mkdir -p /data/local/tmp")
        asRoot()
    }

    fun asRoot() { System.clearProperty("companion.shell"); RootConfig.reacquireRoot() }

    fun asUser() { System.setProperty("companion.shell", NON_ROOT); RootConfig.reacquireRoot() }

    /** A game's files dir under /data/user/0 holding [files] (name to content). */
    fun game(pkg: String, files: Map<String, String> = emptyMap()) {
        sh("mkdir -p /data/user/0/$pkg/files")
        files.forEach { (name, v) -> File("/data/user/0/$pkg/files/$name").writeText(v) }
    }

    /** A file that a game or the module wrote, or null. */
    fun read(path: String): String? = File(path).takeIf { it.exists() }?.readText()

    /** Polls [cond] for up to 10 s, running the main looper between tries. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
