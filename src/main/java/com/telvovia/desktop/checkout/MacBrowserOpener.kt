/*
 * Opens a URL with the macOS open command, then brings forward the app that handles https URLs.
 */
package com.telvovia.desktop.checkout

// Mac handoff: open the URL, then ask NSWorkspace for the default handler's
// bundle path and `open -a` the bundle, which brings the browser to the front.
internal class MacBrowserOpener(private val shell: Shell) : BrowserOpener {
    override fun open(url: String): Boolean {
        // The handler's bundle is reopened only if its path ends in .app. Empty or failed
        // osascript output is skipped, and the result is still true.
        if (!shell.run(listOf("open", url)).ok) return false
        val path = shell.run(listOf("osascript", "-l", "JavaScript", "-e",
            "ObjC.import('AppKit'); ObjC.unwrap($.NSWorkspace.sharedWorkspace.URLForApplicationToOpenURL($.NSURL.URLWithString('https://example.com')).path)"
        )).out.trim()
        if (path.endsWith(".app")) shell.run(listOf("open", "-a", path))
        return true
    }
}
