/*
 * Distinguishes two kinds of panel button, ACTION and MAIN.
 */
package com.telvovia.desktop.support

enum class PanelButtonKind { ACTION, MAIN }
