/*
 * Opens a URL with xdg-open, then tries to bring a browser window to the front. It lists windows
 * with wmctrl or xdotool, whichever is installed, and runs xdg-open. It then polls the same
 * listing for new ids, and falls back to browserWindowIds. raise prefers the tools in the same
 * order.
 */
package com.telvovia.desktop.checkout

// Linux handoff: xdg-open names no browser, so to raise the one that opened we
// snapshot the visible windows before and after, and raise whatever appeared.
// xdg-open's exit code decides whether the URL opened.
internal class LinuxBrowserOpener(
    private val shell: Shell,
    private val has: (String) -> Boolean,
    private val sleep: (Long) -> Unit,
) : BrowserOpener {

    override fun open(url: String): Boolean {
        val list = windowLister()
        // Taken before xdg-open so that a window that is already open never counts as new. With no
        // tool installed this set is empty and unused.
        val before = list?.let { windowIds(it) } ?: emptySet()
        // A failed xdg-open returns false at once, without listing or raising anything.
        if (!shell.run(listOf("xdg-open", url)).ok) return false
        if (list != null) {
            // A fresh window may be a tab in the already-running browser, which
            // adds none — then this raises the last listed browser window.
            repeat(6) {
                // Six polls of 500 ms give a new window about three seconds to appear. The first
                // poll that finds a new id raises the last one in listing order and returns.
                sleep(500)
                (windowIds(list) - before).lastOrNull()?.let { raise(it); return true }
            }
            // This is reached only when no new id appeared. The result stays true whether or not a
            // window is raised.
            browserWindowIds()?.lastOrNull()?.let { raise(it) }
        }
        return true
    }

    /**
     * The first word of the returned command later tells windowIds how to parse the output.
     */
    private fun windowLister(): List<String>? = when {
        has("wmctrl") -> listOf("wmctrl", "-l")
        has("xdotool") -> listOf("xdotool", "search", "--onlyvisible", "--name", ".")
        else -> null
    }

    // Window ids of running browsers, matched by window class.
    private fun browserWindowIds(): List<String>? = when {
        has("wmctrl") -> {
            val classes = Regex("firefox|chrom|brave|epiphany|vivaldi|opera|falkon|midori", RegexOption.IGNORE_CASE)
            // The -lx output includes a class column. The third field is matched against the
            // browser names, and the first field is kept as the id only if it starts with 0x.
            shell.run(listOf("wmctrl", "-lx")).out.lines()
                .filter { classes.containsMatchIn(it.trim().split(Regex("\\s+")).getOrElse(2) { "" }) }
                .mapNotNull { it.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { id -> id.startsWith("0x") } }
        }
        // xdotool filters by class itself, so every non-empty output line is taken as an id.
        has("xdotool") -> shell.run(listOf("xdotool", "search", "--onlyvisible", "--class",
            "firefox|chrom|brave|epiphany|vivaldi|opera|falkon|midori")).out.lines()
            .map { it.trim() }.filter { it.isNotEmpty() }
        else -> null
    }

    private fun windowIds(list: List<String>): Set<String> {
        val out = shell.run(list).out
        return if (list[0] == "wmctrl")
            // Only a first field starting with 0x counts, so lines without a hex id drop out.
            out.lines().mapNotNull { it.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { id -> id.startsWith("0x") } }.toSet()
        else out.lines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    private fun raise(id: String) {
        when {
            // When neither tool is present nothing runs, although open only calls raise after a
            // lister was found.
            has("wmctrl") -> shell.run(listOf("wmctrl", "-i", "-a", id))
            has("xdotool") -> shell.run(listOf("xdotool", "windowactivate", id))
        }
    }
}
