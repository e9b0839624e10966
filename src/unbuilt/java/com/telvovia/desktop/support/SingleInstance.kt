package com.telvovia.desktop.support

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import kotlin.concurrent.thread

/** Single-instance coordination using a loopback socket + a token file in the app data dir.
 *
 *  Flow:
 *  1. The first instance starts [listen], which opens a [ServerSocket] on a random loopback
 *     port and writes the port + a random token to the given directory.
 *  2. Later launches call [forward] with their intended action; it reads the port and token,
 *     sends the token + the action, and waits for an `ok` reply from the running instance.
 *
 *  Supported actions: show, log, upgrade, plan, goals.
 */
object SingleInstance {
    /** Actions accepted from later launches. */
    val ACTIONS: Set<String> = setOf("show", "log", "upgrade", "plan", "goals")

    private fun portFile(dir: File) = File(dir, "instance.port")
    private fun tokenFile(dir: File) = File(dir, "instance.token")

    /** Forward an action to the already-running instance. Returns true only when the
     *  running instance replies `ok` on the socket (see [listen]). */
    fun forward(dir: File, action: String): Boolean {
        // A missing, unreadable or non-numeric port file yields false, as if no instance were
        // running.
        val port = runCatching { portFile(dir).readText().trim().toInt() }.getOrNull() ?: return false
        val token = runCatching { tokenFile(dir).readText().trim() }.getOrNull() ?: return false
        return runCatching {
            java.net.Socket(InetAddress.getLoopbackAddress(), port).use { sock ->
                sock.soTimeout = 2_000
                // The token comes first and the action second, each ending in a newline, to match
                // the two readLine calls in listen.
                sock.getOutputStream().write("$token\n$action\n".toByteArray())
                sock.getOutputStream().flush()
                // A timeout, a bad token or any other reply makes this false.
                BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8)).readLine() == "ok"
            }
        }.getOrDefault(false)
    }

    /** Listen for actions from later launches. Opens a loopback-only [ServerSocket] bound
     *  to an ephemeral port, writes the port + a fresh random token to [dir], and passes
     *  each valid action to [onAction] on a daemon thread. */
    fun listen(dir: File, onAction: (String) -> Unit) {
        // 24 random bytes become 48 hex characters, e.g. byte 0x0a gives "0a".
        val token = ByteArray(24).also(SecureRandom()::nextBytes)
            .joinToString("") { "%02x".format(it) }
        val server = runCatching {
            // Port 0 asks for a free ephemeral port; if binding fails, no files are written.
            ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        }.getOrNull() ?: return

        dir.mkdirs()
        tokenFile(dir).writeText(token)
        restrictToOwner(tokenFile(dir))
        portFile(dir).writeText(server.localPort.toString())
        restrictToOwner(portFile(dir))

        thread(isDaemon = true, name = "single-instance") {
            // The daemon thread serves one connection at a time until the server closes.
            while (!server.isClosed) {
                // A failed accept is skipped.
                val sock = runCatching { server.accept() }.getOrNull() ?: continue
                runCatching {
                    // The timeout stops a silent client from blocking later connections.
                    sock.soTimeout = 2_000
                    val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
                    // First line is the token. Reject silently on mismatch.
                    val tok = reader.readLine()
                    // Second line is one of the known actions. Reject malformed requests.
                    val action = reader.readLine()
                    // A null line at end of stream is never in ACTIONS, so action is non-null
                    // below.
                    if (tok == token && action in ACTIONS) {
                        // Confirm the request to the forwarding side before handling it.
                        sock.getOutputStream().write("ok\n".toByteArray())
                        sock.getOutputStream().flush()
                        // onAction runs on the listener thread; later connections wait until it
                        // returns.
                        onAction(action!!)
                    }
                }
                runCatching { sock.close() }
            }
        }
    }

    /** Parse `--action=show|log|upgrade|plan|goals` from the process args. Defaults to
     *  `show`. */
    fun actionFrom(args: Array<String>): String {
        val raw = args.firstOrNull { it.startsWith("--action=") }
            ?.removePrefix("--action=")
        // The first matching argument wins, and a missing or unknown value falls back to "show".
        return if (raw in ACTIONS) raw!! else "show"
    }
}
