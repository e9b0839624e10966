package com.telvovia.desktop.support

/** The three tab-bar destinations. */
enum class PanelTab { GOALS, LOG, PLAN }
