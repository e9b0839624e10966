/*
 * Adds an extension on UpgradeReason that picks the display copy by operating system, defaulting
 * to the current one.
 */
@file:JvmName("UpgradeReasonKt")

package com.telvovia.desktop.license

import com.telvovia.desktop.generated.resources.*
import com.telvovia.desktop.support.DesktopOs

/**
 * The copy to show on [os]. On a Mac, the app lock and widgets reasons use their own titles.
 */
internal fun UpgradeReason.copyFor(os: DesktopOs = DesktopOs.current): TappedCopy =
    if (os != DesktopOs.MAC) {
        copy
    } else {
        when (this) {
            // Only the title differs on a Mac. The sub and the third string match copy, and a new
            // TappedCopy is built on each call.
            UpgradeReason.APP_LOCK -> TappedCopy(Res.string.tapped_lock_title_mac, Res.string.tapped_lock_sub, Res.string.tapped_lock_lee)
            UpgradeReason.WIDGETS -> TappedCopy(Res.string.tapped_widgets_title_mac, Res.string.tapped_widgets_sub, Res.string.tapped_widgets_lee)
            else -> copy
        }
    }
