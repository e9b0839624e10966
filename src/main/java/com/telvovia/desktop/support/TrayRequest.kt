/*
 * Lists the actions the tray can ask the app to carry out.
 */
package com.telvovia.desktop.support

enum class TrayRequest { UPGRADE, WIDGETS, PLAN_SPEND, SYNC, LOCK, WHATS_NEW, LANGUAGE, WELCOME_GUIDE, SEND_FEEDBACK, FEEDBACK_PUSH }
