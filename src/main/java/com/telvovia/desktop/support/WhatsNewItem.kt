package com.telvovia.desktop.support

/** A single what's-new bullet. */
data class WhatsNewItem(val id: String, val icon: String?, val title: String, val body: String)
