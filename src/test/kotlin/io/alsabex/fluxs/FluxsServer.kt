package io.alsabex.fluxs

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource

/**
 * Starts the replacement server (stubs/fluxs_server.py) before each test and stops it after, so
 * every test begins with the server's seed data. The JVM already points at it through the
 * proxy and trust-store settings of the pom (surefire's argLine).
 */
class FluxsServer(private val seedFile: File? = null) : ExternalResource() {
    private var process: Process? = null
    private val lines = LinkedBlockingQueue<String>()
    val log = StringBuffer()

    override fun before() {
        val command = mutableListOf(
            "python3", System.getProperty("fluxs.server.script"),
            "--port", System.getProperty("fluxs.server.port"),
            "--cert-dir", System.getProperty("fluxs.server.certDir"),
        )
        seedFile?.let { command += listOf("--seed", it.absolutePath) }
        val started = ProcessBuilder(command).redirectErrorStream(true).start()
        process = started
        Thread {
            started.inputStream.bufferedReader().forEachLine { line ->
                log.append(line).append('\n')
                lines.put(line)
            }
        }.apply { isDaemon = true }.start()
        awaitLine(Regex("listening on"))
        AppProcess.reset()
    }

    override fun after() {
        AppProcess.finishAll()
        process?.destroy()
        process?.waitFor(5, TimeUnit.SECONDS)
    }

    /** How many times [pattern] occurs in the server's log so far. */
    fun countLines(pattern: String): Int = Regex(pattern).findAll(log).count()

    /** Waits for a line of the server's log that matches [pattern] and returns its match. */
    fun awaitLine(pattern: Regex, timeoutMs: Long = 10_000): MatchResult {
        val deadline = System.currentTimeMillis() + timeoutMs
        pattern.find(log)?.let { return it }
        while (System.currentTimeMillis() < deadline) {
            val line = lines.poll(100, TimeUnit.MILLISECONDS) ?: continue
            pattern.find(line)?.let { return it }
        }
        throw AssertionError("no server log line matching $pattern in:\n$log")
    }
}
