package com.telvovia.desktop.support

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import kotlin.concurrent.thread

/**
 * Keeps a single TelvoVia process: a later launch hands its action to the running instance
 * over a loopback TCP socket instead of opening a window of its own.
 *
 * The running instance writes its port and a random token to files in [dir]. A client must send
 * that token followed by an action name; only actions from [ACTIONS] are accepted, so the
 * message selects an action and never carries anything to execute.
 *
 * Everything is best effort: any failure just means the launch carries on by itself.
 */
object SingleInstance {

    private fun portFile(dir: File) = File(dir, "instance.port")
    private fun tokenFile(dir: File) = File(dir, "instance.token")

    /** Actions a launch may ask the running instance to perform. */
    val ACTIONS = setOf("show", "log", "upgrade", "plan", "goals", "feedback")

    /**
     * Tells an already-running instance to act, if there is one.
     *
     * @param action one of [ACTIONS]; `"show"` just brings the window forward.
     * @return true if an instance accepted it.
     */
    fun forward(dir: File, action: String): Boolean {
        // A missing, unreadable or non-numeric port file returns false at once, so a first launch
        // never attempts a connection.
        val port = runCatching { portFile(dir).readText().trim().toInt() }.getOrNull() ?: return false
        val token = runCatching { tokenFile(dir).readText().trim() }.getOrNull() ?: return false
        return runCatching {
            // A refused connection, such as one to a port left behind by an instance that has
            // exited, is caught and yields false.
            Socket(InetAddress.getLoopbackAddress(), port).use { s ->
                s.soTimeout = 2_000
                s.getOutputStream().run {
                    write("$token\n$action\n".toByteArray())
                    flush()
                }
                // The listener stays silent on a wrong token or unknown action, so such a request
                // ends in a timeout or closed stream and counts as not accepted.
                s.getInputStream().bufferedReader().readLine() == "ok"
            }
        }.getOrDefault(false)
    }

    /**
     * Starts listening and records where.
     * Returns without effect if the port can't be bound.
     */
    fun listen(dir: File, onAction: (String) -> Unit) {
        // Each of the 24 random bytes becomes two lowercase hex digits (byte 0x0a becomes "0a"),
        // giving a 48-character token.
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        // Port 0 lets the system choose a free port, which is read back through localPort for the
        // port file.
        val server = runCatching { ServerSocket(0, 8, InetAddress.getLoopbackAddress()) }.getOrNull()
            ?: return
        // Anything that can read these two files can drive the app, so they are restricted to the owner.
        dir.mkdirs()
        tokenFile(dir).writeText(token); restrictToOwner(tokenFile(dir))
        portFile(dir).writeText(server.localPort.toString()); restrictToOwner(portFile(dir))

        // As a daemon, the listener thread does not keep the JVM running once the application's
        // other threads finish.
        thread(name = "single-instance", isDaemon = true) {
            while (!server.isClosed) {
                // A failed accept is skipped, and the loop keeps trying while the server is open.
                val s = runCatching { server.accept() }.getOrNull() ?: continue
                runCatching {
                    s.soTimeout = 2_000
                    val reader = s.getInputStream().bufferedReader()
                    // Each connection carries one request, a token line then an action line; a
                    // client that closes early gives null, which fails both checks.
                    val sent = reader.readLine()
                    val action = reader.readLine()
                    if (sent == token && action in ACTIONS) {
                        s.getOutputStream().run { write("ok\n".toByteArray()); flush() }
                        // The reply is flushed before onAction runs on this thread, so forward
                        // returns true before the action finishes, and later connections wait
                        // until it returns.
                        onAction(action!!)
                    }
                    // A wrong token or unknown action gets no reply.
                }
                // The close runs in its own runCatching, so the socket is closed even when reading
                // or onAction threw.
                runCatching { s.close() }
            }
        }
    }

    /** The action encoded in a launch's arguments: `--action=goals`, else `--open=…feedback`, else show. */
    fun actionFrom(args: Array<String>): String {
        // An unlisted value is ignored, so ["--action=goals"] gives "goals" but
        // ["--action=delete"] falls through and gives "show".
        args.firstOrNull { it.startsWith("--action=") }
            ?.removePrefix("--action=")?.takeIf { it in ACTIONS }?.let { return it }
        return if (isFeedbackUrl(openUrlFrom(args))) "feedback" else "show"
    }

    /** The deep-link URL from `--open=…`, or a bare argument following `--open`. */
    fun openUrlFrom(args: Array<String>): String? {
        // The "--open=" form wins; otherwise ["--open", "x"] gives "x", and a trailing "--open"
        // gives null.
        args.firstOrNull { it.startsWith("--open=") }?.let { return it.removePrefix("--open=") }
        val i = args.indexOf("--open")
        return if (i >= 0) args.getOrNull(i + 1) else null
    }

    fun isFeedbackUrl(url: String?): Boolean = url != null && runCatching {
        val u: URI = URI(url)
        // Matching ignores case; a malformed URI is caught as false, and a null scheme or host
        // compares unequal.
        u.scheme.equals("telvovia", true) && u.host.equals("feedback", true)
    }.getOrDefault(false)
}
