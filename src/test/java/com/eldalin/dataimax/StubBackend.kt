/*
 * Starts one external Java process per JVM and shares it between Robolectric sandboxes, each of
 * which loads its own copy of this object. Tests type commands to the process and wait for its
 * printed lines. A daemon thread copies the output into a synchronized list. await polls that list
 * while idling the main looper, so the app's main-thread callbacks keep running during a wait.
 */
package com.eldalin.dataimax

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Collections

/**
 * Test helper: runs stubs/backend/Backend.java once per JVM (kept in the system properties, which
 * Robolectric's sandboxes share), types its commands and keeps its output lines.
 */
object StubBackend {

    /**
     * Looked up on every access instead of cached in a field, since a field would belong to one
     * sandbox's copy only.
     */
    @Suppress("UNCHECKED_CAST")
    private val lines: MutableList<String>
        get() = System.getProperties()["stub.backend.lines"] as MutableList<String>

    private val process: Process
        get() = System.getProperties()["stub.backend"] as Process

    fun start() {
        // Properties is a Hashtable, so locking it makes the check and both puts one step; two
        // sandboxes cannot both launch the process.
        synchronized(System.getProperties()) {
            if (System.getProperties()["stub.backend"] != null) return
            val java = File(System.getProperty("java.home"), "bin/java").path
            // The java launcher compiles and runs the single source file. The relative path needs
            // the project root as working directory, and stderr is merged into the same lines.
            val process = ProcessBuilder(java, "stubs/backend/Backend.java").redirectErrorStream(true).start()
            val lines = Collections.synchronizedList(ArrayList<String>())
            System.getProperties()["stub.backend"] = process
            System.getProperties()["stub.backend.lines"] = lines
            // Nothing else stops the child process, so the hook destroys it when the test JVM
            // exits.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            Thread {
                process.inputStream.bufferedReader().forEachLine { println("backend: $it"); lines.add(it) }
            }.apply { isDaemon = true }.start()
        }
        // This is outside the lock, so a later caller also waits for "ready", which the list
        // already holds from the first start.
        awaitLine { it.startsWith("ready") }
    }

    /** Types a command and returns the backend's reply to it. */
    fun command(line: String): String {
        // The index is taken before writing, so matching lines printed before this command are
        // skipped.
        val from = lines.size
        process.outputStream.write("$line\n".toByteArray())
        process.outputStream.flush()
        // A reply is the first later line starting with bound, change sent or error; connection
        // logs printed in between are passed over.
        return awaitLine(from) { it.matches(Regex("(bound|change sent|error).*")) }
    }

    fun awaitLine(from: Int = 0, match: (String) -> Boolean): String {
        var found: String? = null
        // The list is copied under its own lock because drop iterates, and synchronizedList does
        // not guard iteration by itself.
        await { found = synchronized(lines) { lines.drop(from).firstOrNull(match) }; found != null }
        return found!!
    }

    val lineCount get() = lines.size
}

/** Turns the main looper with the clock until the condition holds, for at most 15 s. */
fun await(condition: () -> Boolean) {
    val end = System.nanoTime() + 15_000_000_000L
    while (!condition()) {
        // After 15 s of wall time, check throws IllegalStateException with "timed out".
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(20)
        // Each 20 ms sleep is matched by 20 ms of looper time, so delayed main-thread messages run
        // roughly as they would in real time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
    }
}
