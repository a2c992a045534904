package com.bravetix

import host.HostConsole
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/** Runs the mod on the host console in a temporary run folder; tests type console lines. */
abstract class HostTest {
    @TempDir
    lateinit var runDir: Path

    /** Every line the console printed. */
    val output = mutableListOf<String>()
    lateinit var host: HostConsole

    @BeforeEach
    fun startHost() {
        host = HostConsole(runDir, output::add).also { it.start() }
    }

    @AfterEach
    fun stopHost() = host.stop()

    /** Stops the server, runs [prepare] while it is down, and starts a new one on the same folder. */
    fun restart(prepare: () -> Unit = {}) {
        host.stop()
        prepare()
        startHost()
    }

    fun type(vararg lines: String) = lines.forEach { host.handle(it) }

    /** What [who] (a player or "console") was sent, as printed, without the name. */
    fun seen(who: String): List<String> = output.filter { it.startsWith("[$who] ") }.map { it.removePrefix("[$who] ") }

    /** Whether [who] was sent a line containing [text]. */
    fun saw(who: String, text: String): Boolean = seen(who).any { text in it }

    /** The id of the newest listing or match named in a printed line. */
    fun lastId(pattern: String): String = output.mapNotNull { Regex(pattern).find(it)?.groupValues?.get(1) }.last()

    fun lastListingId() = lastId("Listed (?:want )?#(\\w+)")

    fun lastMatchId() = lastId("/poketrade confirm (\\w+)")

    /** Writes `config/bravetix.json` with [json] as its whole content. */
    fun writeConfig(json: String) {
        Files.createDirectories(runDir.resolve("config"))
        Files.writeString(runDir.resolve("config/bravetix.json"), json)
    }

    fun dataFile(name: String): Path = runDir.resolve("world/bravetix/$name")
}
