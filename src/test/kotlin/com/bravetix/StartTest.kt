/*
 * Checks start-up from a run directory whose config file was removed. The service must write the
 * defaults back, come up, and print its ready line to stderr, which is captured during the restart
 * and then restored. A first want then creates the listings file.
 */
package com.bravetix

import com.bravetix.config.BraveTixConfig
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest : HostTest() {
    @Test
    fun `job 1 - the host finds the entrypoint, writes the default config and loads the service`() {
        val log = ByteArrayOutputStream()
        val err = System.err
        restart {
            Files.delete(runDir.resolve("config/bravetix.json"))
            System.setErr(PrintStream(log, true))
        }
        System.setErr(err)

        val written = JsonParser.parseString(Files.readString(runDir.resolve("config/bravetix.json")))
        assertEquals(BraveTixConfig().toJson(), written)
        assertNotNull(BraveTix.service)
        // 48h and 10 are the default expiry and listing limit, matching the config compared above.
        assertTrue("Trade Exchange ready: listings expire after 48h, up to 10 per player." in log.toString())

        type("join Alice", "as Alice /pokewant eevee")
        assertTrue(Files.exists(dataFile("listings.json")))
    }
}
