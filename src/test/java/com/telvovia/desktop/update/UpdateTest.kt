/*
 * Covers version parsing, the https-only rule for the update feed, and a full update run. In that
 * run a newer release is found in an appcast feed, downloaded, checked against its SHA-256 and
 * installed as an AppImage. The JVM's default ProxySelector and SSLContext are pointed at a local
 * CONNECT tunnel and a generated certificate, so the feed and download host names reach a local
 * HTTPS server. Both defaults are process-wide, so finally restores them.
 */
package com.telvovia.desktop.update

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateTest {
    @Test fun `versions compare part by part and only whole numbers parse`() {
        // Parts compare as numbers. The second parts are 2 and 10, so 1.2.9 is older than 1.10.
        assertTrue(Version.parse("1.2.9")!! < Version.parse("1.10")!!)
        assertTrue(Version.parse("1.3.0")!! > Version.parse("1.2.9")!!)
        // Trailing zero parts do not affect equality.
        assertEquals(Version.parse("1.3"), Version.parse("1.3.0"))
        assertEquals("1.2.9", Version.parse(" 1.2.9 ").toString())
        // Empty input, doubled dots, letters, prefixes and negative parts all give null. The input
        // string is passed as the assertion message.
        listOf("", "1..2", "1.2.x", "v1.2", "1.-2").forEach { assertNull(it, Version.parse(it)) }
    }

    @Test fun `the https rule stays for the feed`() = runBlocking {
        // The fetcher throws if it is called, so the result shows the http URL is refused before
        // any fetch.
        val result = DistributionUpdateChecker(Version.parse("1.2.9")!!, "http://updates.example/appcast.xml") { error("fetched") }
        assertEquals(UpdateCheckResult.Failed("update feed must be https"), result.checkForUpdate())
    }

    /**
     * The feed and the pinned download host are served over https from 127.0.0.1 with a throwaway
     * certificate: every connection goes through a local CONNECT tunnel, and the test trusts the
     * certificate. A newer release is found, downloaded, hash-checked and installed as an AppImage.
     */
    @Test fun `a newer release is found, downloaded, checked against its hash and installed`() {
        val dir = Files.createTempDirectory("update").toFile()
        val release = "#!/bin/sh\necho ran > \"\$(dirname \"\$0\")/ran\"\n".toByteArray()
        // Lower-case hex of the release's SHA-256, the form both the feed and the downloader use
        // here.
        val sha = MessageDigest.getInstance("SHA-256").digest(release).joinToString("") { "%02x".format(it) }
        // There are two items. 1.2.9 equals the running version, so only 1.3.0 counts as newer.
        val appcast = """<rss xmlns:sparkle="http://www.andymatuschak.org/xml-namespaces/sparkle"><channel>
            <item><sparkle:shortVersionString>1.2.9</sparkle:shortVersionString><enclosure url="https://dl.vendor.example/old" sparkle:sha256="$sha"/></item>
            <item><sparkle:shortVersionString>1.3.0</sparkle:shortVersionString><enclosure url="https://dl.vendor.example/TelvoVia-1.3.0.AppImage" sparkle:sha256="$sha" length="${release.size}"/></item>
            </channel></rss>""".toByteArray()
        val pass = "changeit".toCharArray()
        val keystore = File(dir, "stand-in.p12")
        // Generates an EC key pair whose certificate names both hosts as subject alternative
        // names, so one server can answer for the feed and for the download host.
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "stand-in",
            "-keyalg", "EC", "-dname", "CN=dl.vendor.example", "-ext", "SAN=dns:dl.vendor.example,dns:updates.example",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", "changeit").inheritIO().start()
        assertEquals(0, keytool.waitFor())
        val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, pass) } }
        val serverTls = SSLContext.getInstance("TLS").apply {
            // The server side only presents the key, so it needs no trust managers.
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }.keyManagers, null, null)
        }
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverTls)
            createContext("/") { ex ->
                val body = if (ex.requestURI.path == "/appcast.xml") appcast else release
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // A proxy that accepts each client, reads its CONNECT request up to the blank line and
        // answers 200. It then relays bytes both ways to the HTTPS server.
        val tunnel = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                // accept fails once finally closes the socket, and that ends the loop.
                val client = runCatching { tunnel.accept() }.getOrNull() ?: break
                var tail = 0
                // Shifts each byte into a 32-bit window until the last four bytes are CR LF CR LF,
                // the end of the request headers.
                while (tail != 0x0d0a0d0a) tail = (tail shl 8) or client.getInputStream().read()
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                val server = Socket(InetAddress.getLoopbackAddress(), https.address.port)
                // Two daemon threads relay the two directions while the loop goes back to accept
                // the next client.
                pipe(client.getInputStream(), server.getOutputStream()); pipe(server.getInputStream(), client.getOutputStream())
            }
        }
        val oldProxy = ProxySelector.getDefault()
        val oldTls = SSLContext.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI goes to the tunnel, whatever host it names.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), tunnel.localPort)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) = Unit
        })
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply {
            // Default-context connections trust the certificates in the generated keystore.
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }.trustManagers, null)
        })
        try {
            val found = runBlocking { defaultUpdateChecker(Version.parse("1.2.9")!!).checkForUpdate() }
            // The expected result holds the version, the download URL and the hash from the 1.3.0
            // item.
            assertEquals(UpdateCheckResult.UpdateAvailable("1.3.0", "https://dl.vendor.example/TelvoVia-1.3.0.AppImage", sha), found)
            found as UpdateCheckResult.UpdateAvailable
            // A reversed hash cannot match, so the download is refused.
            assertEquals(UpdateDownloader.Result.Failed("checksum mismatch"), UpdateDownloader.download(found.downloadUrl, sha.reversed()))
            val downloaded = UpdateDownloader.download(found.downloadUrl, found.sha256) as UpdateDownloader.Result.Downloaded
            assertTrue(downloaded.file.readBytes().contentEquals(release))
            // The running AppImage is replaced by the release and the release is started.
            val appImage = File(dir, "TelvoVia.AppImage").apply { writeText("old") }
            // HandedOff means the file was replaced and the release was started. The release
            // script writes ran next to itself.
            assertEquals(InstallResult.HandedOff, LinuxUpdateInstaller(appImage).install(downloaded.file))
            assertTrue(appImage.readBytes().contentEquals(release))
            val end = System.currentTimeMillis() + 10_000
            while (!File(dir, "ran").exists() && System.currentTimeMillis() < end) Thread.sleep(50)
            assertTrue(File(dir, "ran").exists())
        } finally {
            // The process-wide defaults are put back even on failure, so other tests connect
            // normally.
            ProxySelector.setDefault(oldProxy)
            SSLContext.setDefault(oldTls)
            https.stop(0)
            tunnel.close()
        }
    }

    /**
     * Copies until the source ends, then closes the destination so the far side sees end of
     * stream. Errors from sockets that are already closed are swallowed.
     */
    private fun pipe(from: InputStream, to: OutputStream) = thread(isDaemon = true) {
        runCatching { from.copyTo(to) }
        runCatching { to.close() }
    }
}
