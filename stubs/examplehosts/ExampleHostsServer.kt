// Stand-in for the web endpoints the app names on its .example hosts (www.puzzle-studio.example,
// www.app-support.example, time.example, and www.app-vendor.example's open source licences text,
// open_source_licenses.txt beside this file): a small HTTPS server on loopback, port 443, started
// by the start command and the tests that need it. The hosts are pointed at 127.0.0.1 by the JVM's
// jdk.net.hosts.file setting (src/test/resources/example_hosts). Its certificate, for these four
// hosts, is the self-signed one in example_hosts.p12 beside this file, which the test JVM trusts
// through its javax.net.ssl.trustStore setting (surefire's argLine); it was made with
//   keytool -genkeypair -alias examplehosts -keyalg RSA -keysize 2048 -validity 36500
//     -dname CN=www.puzzle-studio.example -ext SAN=dns:www.puzzle-studio.example,
//     dns:www.app-support.example,dns:time.example,dns:www.app-vendor.example
//     -keystore example_hosts.p12 -storetype PKCS12 -storepass examplehosts
package examplehosts

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ExampleHostsServer(port: Int = 443) : AutoCloseable {
    /** Every inquiry posted to feedback.php, as received. */
    val inquiries = CopyOnWriteArrayList<JSONObject>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        val password = "examplehosts".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/examplehosts/example_hosts.p12").inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        // An inquiry needs the app id and the text; the app counts only the answer "200" as sent.
        server.createContext("/apps/module/feedback.php") { ex ->
            val json = runCatching { JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8)) }.getOrNull()
            if (ex.requestMethod == "POST" && json != null && json.has("appID") && json.has("feedback")) {
                inquiries.add(json)
                reply(ex, 200, "200")
            } else {
                reply(ex, 400, "400")
            }
        }
        // The server's clock in Unix seconds.
        server.createContext("/apps/module/unixtime.php") { ex -> reply(ex, 200, (System.currentTimeMillis() / 1000).toString()) }
        // The licence text that Settings' viewer shows, on the vendor's host only (read from the project folder the runs start in).
        server.createContext("/apps/open_source_licenses.txt") { ex ->
            if (ex.requestHeaders.getFirst("Host")?.substringBefore(':') == "www.app-vendor.example") reply(ex, 200, File("stubs/examplehosts/open_source_licenses.txt").readText())
            else reply(ex, 404, "404")
        }
        server.start()
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
