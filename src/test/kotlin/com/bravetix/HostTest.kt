package com.bravetix

import host.HostConsole
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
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

    /** The uuid the host console gives a player. */
    fun uuidOf(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

    /** A stored want listing row. */
    fun want(id: String, owner: String, species: String, expiresAt: Long, status: String = "ACTIVE") =
        """{"id":"$id","playerUuid":"${uuidOf(owner)}","playerName":"$owner","side":"WANT","createdAt":0,
           "expiresAt":$expiresAt,"status":"$status","criteria":{"speciesKey":"${species.lowercase()}","speciesName":"$species"}}"""

    /** Writes the stored book as `listings.json` before the server starts. */
    fun writeBook(listings: List<String>, matches: List<String> = emptyList()) {
        Files.createDirectories(dataFile(""))
        Files.writeString(dataFile("listings.json"), """{"listings":[${listings.joinToString()}],"pendingMatches":[${matches.joinToString()}]}""")
    }

    /** A stored match row between Alice's want and Bob's listing. */
    fun match(id: String, want: String, have: String, expiresAt: Long) =
        """{"id":"$id","wantListingId":"$want","haveListingId":"$have","wantPlayerUuid":"${uuidOf("Alice")}",
           "havePlayerUuid":"${uuidOf("Bob")}","createdAt":0,"expiresAt":$expiresAt}"""
}
