/*
 * Declares five panel item keys, whose ordinals follow the listed order.
 */
package com.telvovia.desktop.license

enum class PanelItem { APP_LOCK, GOALS, WIDGETS, SYNC, WATCH }
