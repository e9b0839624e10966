/*
 * Enumerates the six walkthrough pages, and declaration order sets each page's ordinal.
 */
package com.telvovia.desktop.support

private enum class WalkthroughPage {
    WELCOME,
    LOG,
    GOAL,
    NOTIFICATIONS,
    WIDGETS,
    HEARD_FROM
}
