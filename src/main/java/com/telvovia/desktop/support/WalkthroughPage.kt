/*
 * Enumerates the walkthrough pages, from AGREE through HEARD_FROM, in declaration order.
 */
package com.telvovia.desktop.support

private enum class WalkthroughPage { AGREE, WELCOME, LOG, GOAL, NOTIFICATIONS, WIDGETS, HEARD_FROM }
