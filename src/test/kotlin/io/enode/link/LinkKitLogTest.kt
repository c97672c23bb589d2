/*
 * Tests how EnodeLog ships log messages to a local HTTPS server. LogServer records each request in
 * a queue and answers with the status codes it was given, one per request. A test triggers an
 * upload by pausing LinkKit or calling flushImmediate, runs the log's own looper with settle, then
 * takes the request with next. The cases cover the request format and auth header, how each status
 * code treats the queued messages, and how link state strings are parsed.
 */
package io.enode.link

import android.os.Looper
import android.util.Base64
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.enode.link.model.LinkTokenStateData
import io.enode.link.util.EnodeLog
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LinkKitLogTest {
    /**
     * One recorded request: path, method, the Authorization and Content-Type headers, and the body
     * as text.
     */
    class Request(val path: String, val method: String, val auth: String?, val type: String?, val body: String)

    /** HTTPS log server on 127.0.0.1 answering with the given codes in turn; the JVM trusts its key. */
    class LogServer(vararg codes: Int) {
        val requests = LinkedBlockingQueue<Request>()
        /** Runs once, while the next request waits for its answer. */
        var duringRequest: (() -> Unit)? = null
        /**
         * Give one code per expected request: take() blocks, so a request beyond the list never
         * gets an answer.
         */
        private val codes = LinkedBlockingQueue(codes.toList())
        private val server: HttpsServer

        init {
            val ssl = SSLContext.getInstance("TLS")
            // The same generated key store supplies the server's key and the trust anchors, so its
            // self-signed certificate is accepted.
            ssl.init(KeyManagerFactory.getInstance("PKIX").apply { init(keyStore, PASS) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keyStore) }.trustManagers, null)
            // Process-wide: every HttpsURLConnection created afterwards in this JVM uses this
            // context.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
            // Port 0 lets the system pick a free port, which url reads back.
            server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.httpsConfigurator = HttpsConfigurator(ssl)
            server.createContext("/") { ex ->
                val body = ex.requestBody.readBytes().decodeToString()
                requests += Request(ex.requestURI.path, ex.requestMethod, ex.requestHeaders.getFirst("Authorization"),
                    ex.requestHeaders.getFirst("Content-Type"), body)
                // Runs before the response is sent, so anything it logs arrives while the upload
                // still waits for its status; also clears the hook even when none was set.
                duringRequest?.invoke().also { duringRequest = null }
                ex.sendResponseHeaders(this.codes.take(), -1)
                ex.close()
            }
            server.start()
        }

        val url get() = "https://127.0.0.1:${server.address.port}"
        /**
         * Waits up to 10 s; the !! throws if no request arrived in that time.
         */
        fun next(): Request = requests.poll(10, TimeUnit.SECONDS)!!
        fun stop() = server.stop(0)

        companion object {
            private val PASS = "secret".toCharArray()
            // Generated once per JVM and shared by every LogServer.
            val keyStore: KeyStore by lazy {
                // The empty temp file is deleted so keytool creates the store itself at that path.
                val file = File.createTempFile("log-server", ".p12").apply { delete(); deleteOnExit() }
                ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "log",
                    "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.path, "-storepass", "secret")
                    .redirectErrorStream(true).start().waitFor()
                KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS) } }
            }
        }
    }

    private var server: LogServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    /** Waits until the log's own thread has done what was posted to it. */
    private fun settle() {
        // EnodeLog's work runs on its own looper thread, found here by name; first throws if that
        // thread has not started.
        val looper: Looper = ShadowLooper.getAllLoopers().first { it.thread.name == "${EnodeLog::class.java.name}_Thread" }
        shadowOf(looper).idle()
    }

    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun sessionLogIsPostedWithLinkStateWhenLinkKitPauses() {
        val server = LogServer(204).also { server = it }
        // Encodes user, client and token as user@client:token with a URL-encoded user part; %40
        // becomes @, as the later assertion on user@home shows.
        val state = b64("user%40home@client-1:tok")
        val run = LinkKitTest.open(LinkKitTest.token(
            """{"linkUrl":"${LinkKitTest.LINK}","redirectUri":"app://done","apiBaseUrl":"${server.url}","linkState":"$state"}"""
        ))
        // Pausing the activity is what sends the log in this test.
        run.controller.pause()
        settle()
        val request = server.next()
        assertEquals("POST /link/logs", "${request.method} ${request.path}")
        // The link state string is sent unchanged as the Basic credential.
        assertEquals("Basic $state", request.auth)
        assertEquals("application/json", request.type)
        assertTrue(request.body, request.body.startsWith("""{"version":"1.0.0","messages":["""))
        assertTrue(request.body.endsWith(""","platform":"android"}"""))
        assertTrue(request.body.contains("UserId: user@home -- ClientId: client-1"))
    }

    @Test
    fun logAnswers204ClearsTheQueue401KeepsItOthersRequeueWithAnError() {
        // Six codes for six uploads: 401, then 500, then 204 for the rest.
        val server = LogServer(401, 500, 204, 204, 204, 204).also { server = it }
        EnodeLog.initialize(server.url, "state")
        EnodeLog.i("first")
        EnodeLog.flushImmediate()
        settle()
        // Answered 401, so first stays queued.
        assertTrue(server.next().body.contains("\"first\""))

        EnodeLog.i("second")
        EnodeLog.flushImmediate()
        settle()
        // Answered 500, so both messages stay queued.
        assertTrue(server.next().body.let { it.contains("\"first\"") && it.contains("\"second\"") })

        EnodeLog.flushImmediate()
        settle()
        val afterError = server.next().body
        // This shipment carries first again plus an error message naming the 500; its 204 empties
        // the queue.
        assertTrue(afterError.contains("\"first\"") && afterError.contains("rejected logs shipment with 500"))

        EnodeLog.i("third")
        EnodeLog.flushImmediate()
        settle()
        val afterClear = server.next().body
        // Only third is present, because the previous 204 cleared first.
        assertTrue(afterClear.contains("\"third\"") && !afterClear.contains("\"first\""))

        // A message logged while an upload waits for its 204 is kept for the next one
        server.duringRequest = { EnodeLog.i("during") }
        EnodeLog.i("fourth")
        EnodeLog.flushImmediate()
        settle()
        assertTrue(server.next().body.contains("\"fourth\""))
        // fourth was answered 204 and is not sent again; during, logged mid-request, goes out now.
        EnodeLog.flushImmediate()
        settle()
        assertTrue(server.next().body.let { it.contains("\"during\"") && !it.contains("\"fourth\"") })
    }

    @Test
    fun fromLinkStateGivesNullOnBadInput() {
        // "a%20b@c:t" parses to user "a b", client "c" and token "t".
        assertEquals(LinkTokenStateData("a b", "c", "t"), LinkTokenStateData.fromLinkState(b64("a%20b@c:t")))
        // Not base64, no @, two @, no colon and two colons each give null.
        for (bad in listOf("not base64!", b64("noAt:t"), b64("a@b@c:t"), b64("a@c"), b64("a@c:t:u"))) {
            assertNull(bad, LinkTokenStateData.fromLinkState(bad))
        }
    }
}
