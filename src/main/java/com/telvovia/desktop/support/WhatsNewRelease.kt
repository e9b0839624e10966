package com.telvovia.desktop.support

/** Une version livrée et ses nouveautés. */
data class WhatsNewRelease(val version: String, val items: List<WhatsNewItem>)
