package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stands in for every HTTPS host the app talks to, on 127.0.0.1:443 (run as root): "localhost" is the
 * app's backend ([Backend]); api.alquran.cloud, api.quran.com and everyayah.com are [QuranHosts]; the sample media hosts
 * are [MediaHosts].
 * Names reach it through -Djdk.net.hosts.file; the client trusts its certificate through
 * -Djavax.net.ssl.trustStore (the same PKCS12 file). Routes by Host header + path; the backend's state is
 * reloaded from seed.json at each start.
 */
class LocalHosts private constructor(private val server: HttpsServer) : AutoCloseable {
    override fun close() = server.stop(0)

    /** One request as the stand-ins see it: header names lower-cased, query still raw. */
    class Req(val method: String, val path: String, val rawQuery: String?, val headers: Map<String, String>, val body: ByteArray) {
        /** Query parameters in order, decoded (repeated names allowed, as in PostgREST filters). */
        val query: List<Pair<String, String>> by lazy {
            rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
                dec(it.substringBefore('=')) to dec(it.substringAfter('=', ""))
            }
        }
        fun param(name: String) = query.firstOrNull { it.first == name }?.second
        val text get() = String(body, Charsets.UTF_8)
        private fun dec(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    }

    class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json; charset=utf-8") {
        constructor(status: Int, text: String) : this(status, text.toByteArray())
    }

    companion object {
        val log = mutableListOf<String>()

        /** The loopback address the hosts file gives the app's names (127.0.0.1 unless a checkout changes it). */
        private fun address(): String = System.getProperty("jdk.net.hosts.file")?.let { f ->
            java.io.File(f).readLines().firstOrNull { it.isNotBlank() && !it.startsWith("#") }?.substringBefore(' ')
        } ?: "127.0.0.1"

        fun start(port: Int = 443): LocalHosts {
            val file = System.getProperty("localhosts.keystore") ?: System.getProperty("javax.net.ssl.trustStore")
                ?: error("no -Djavax.net.ssl.trustStore")
            val pass = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
            val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(file).use { load(it, pass) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
            // first provider's TLS: Conscrypt under Robolectric (the JDK's own SSLEngine then fails in NamedGroup)
            val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            Backend.reset()
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(address()), port), 0)
            server.httpsConfigurator = HttpsConfigurator(ssl)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "localhosts").apply { isDaemon = true } }
            server.createContext("/") { ex -> try { route(ex) } finally { ex.close() } }
            server.start()
            // a phone's network stack is warm: the first TLS handshake in this JVM costs seconds, which the app
            // would otherwise count against its splash time
            okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url("https://localhost/").head().build()).execute().close()
            return LocalHosts(server)
        }

        private fun route(ex: HttpExchange) {
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
            val req = Req(ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery,
                ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }, ex.requestBody.readBytes())
            val reply = try {
                when (host) {
                    "localhost" -> Backend.handle(req)
                    in QuranHosts.NAMES -> QuranHosts.handle(host, req)
                    in MediaHosts.NAMES -> MediaHosts.handle(host, req)
                    else -> null
                } ?: Reply(404, """{"code":404,"status":"not here: $host${req.path}"}""")
            } catch (e: Exception) {
                e.printStackTrace()
                Reply(500, """{"code":500,"message":${org.json.JSONObject.quote(e.toString())}}""")
            }
            synchronized(log) { log += "${req.method} $host${req.path} -> ${reply.status}" }
            System.err.println("[localhosts] ${req.method} https://$host${ex.requestURI} -> ${reply.status}")
            ex.responseHeaders.set("Content-Type", reply.type)
            when {
                ex.requestMethod == "HEAD" -> {
                    ex.responseHeaders.set("Content-Length", reply.body.size.toString())
                    ex.sendResponseHeaders(reply.status, -1)
                }
                reply.status == 204 || reply.status == 304 -> ex.sendResponseHeaders(reply.status, -1)
                else -> { ex.sendResponseHeaders(reply.status, reply.body.size.toLong()); ex.responseBody.write(reply.body) }
            }
        }
    }
}
