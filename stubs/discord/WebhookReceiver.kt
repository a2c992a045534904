// Stand-in for Discord's webhook endpoint: an HTTPS server on a loopback port with a self-signed
// certificate for discord.com (discord.p12 beside this file, password "changeit"). Runs point
// discord.com at it with two JVM settings, as stubs/console and the tests do:
// -Djdk.net.hosts.file=stubs/discord/hosts -Djavax.net.ssl.trustStore=stubs/discord/discord.p12
package discord

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Answers each POST to `/api/webhooks/...` with 204 (or the next status in [answers]) and prints
 * the JSON body on one line; other paths get 404.
 */
class WebhookReceiver(port: Int = 0, private val out: (String) -> Unit = ::println) : AutoCloseable {
    /** Statuses to answer before falling back to 204; a 429 carries `Retry-After: 0`. */
    val answers = ConcurrentLinkedQueue<Int>()

    /** Every body received, in order. */
    val bodies = LinkedBlockingQueue<String>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The port the receiver listens on. */
    val port: Int get() = server.address.port

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/") { exchange ->
            exchange.use {
                if (it.requestMethod != "POST" || !it.requestURI.path.startsWith("/api/webhooks/")) {
                    it.sendResponseHeaders(404, -1)
                    return@use
                }
                val body = it.requestBody.readAllBytes().toString(Charsets.UTF_8)
                out("[discord] $body")
                bodies += body
                val status = answers.poll() ?: 204
                if (status == 429) it.responseHeaders.add("Retry-After", "0")
                it.sendResponseHeaders(status, -1)
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun sslContext(): SSLContext {
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore") ?: "stubs/discord/discord.p12").use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }
}

