/*
 * Lists the first-run pages, with declaration order setting each ordinal, each carrying its own
 * step name; ALERTS uses "notifications".
 */
package com.telvovia.desktop.support

enum class FirstRunPage(val stepName: String) {
    AGREE("agree"),
    PANEL2("panel2"),
    ALERTS("notifications"),
    WIDGETS("widgets"),
    DEVICES("devices"),
    HEARD("heard_from"),
}
