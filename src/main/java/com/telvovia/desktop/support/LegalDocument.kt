package com.telvovia.desktop.support

/** A parsed legal page: the H1 title, the intro, and the body blocks. */
data class LegalDocument(val title: String, val updated: String, val blocks: List<LegalBlock>)
