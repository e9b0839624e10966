package com.telvovia.desktop.support

/** The three tab-bar destinations. */
internal enum class PanelTab { GOALS, LOG, PLAN }
