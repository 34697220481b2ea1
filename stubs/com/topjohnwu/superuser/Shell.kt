/*
 * Stand-in for libsu's Shell (com.topjohnwu.superuser), which no registry reached here serves.
 * Only the members RootConfig and Diagnostics call. Each job runs its commands for real as one
 * script in a fresh `sh` process: stdout lines become `out`, the exit status gives `isSuccess`.
 * The process is root when it runs as uid 0. The system property `companion.shell` may name
 * another shell command (e.g. "setpriv --reuid=65534 --regid=65534 --clear-groups sh") so that a
 * run is non-root. PATH starts with stubs/bin (property `companion.stubs.bin`), where plain
 * stand-ins for Android's device commands live.
 */
package com.topjohnwu.superuser

import java.io.File
import kotlin.concurrent.thread

class Shell private constructor(private val command: List<String>) {

    /** Whether this shell's process runs as uid 0. */
    val isRoot: Boolean by lazy { run(listOf("id -u")).out.firstOrNull()?.trim() == "0" }

    fun close() { synchronized(Companion) { if (cached === this) cached = null } }

    class Result(val out: List<String>, val code: Int) {
        val isSuccess: Boolean get() = code == 0
    }

    class Job(private val commands: List<String>) {
        fun exec(): Result = getShell().run(commands)
        fun submit() { thread { exec() } }
    }

    class Builder private constructor() {
        var flags = 0
        var timeout = 0L
        fun setFlags(f: Int): Builder = apply { flags = f }
        fun setTimeout(t: Long): Builder = apply { timeout = t }
        companion object {
            @JvmStatic fun create(): Builder = Builder()
        }
    }

    private fun run(commands: List<String>): Result {
        val bin = File(System.getProperty("companion.stubs.bin", "stubs/bin")).absolutePath
        val pb = ProcessBuilder(command + listOf("-c", "export PATH=\"$bin:\$PATH\"\n" + commands.joinToString("\n")))
        pb.redirectError(ProcessBuilder.Redirect.DISCARD)
        val p = pb.start()
        p.outputStream.close()
        val out = p.inputStream.bufferedReader().readLines()
        return Result(out, p.waitFor())
    }

    companion object {
        const val FLAG_MOUNT_MASTER = 1 shl 1

        @JvmStatic var enableVerboseLogging = false
        private var builder: Builder? = null
        private var cached: Shell? = null

        @JvmStatic fun setDefaultBuilder(b: Builder) { builder = b }

        /** The cached shell, or a new one from the command that `companion.shell` names. */
        @JvmStatic @Synchronized fun getShell(): Shell =
            cached ?: Shell(System.getProperty("companion.shell", "sh").split(' ').filter { it.isNotEmpty() })
                .also { cached = it }

        @JvmStatic @Synchronized fun getCachedShell(): Shell? = cached

        @JvmStatic fun cmd(vararg commands: String): Job = Job(commands.toList())
    }
}
