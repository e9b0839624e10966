package com.telvovia.desktop.support

/** Premium override for development builds; it is off whenever this is not a
 *  development build. */
object PremiumTestOverride {
    /**
     * Being const false, isOn() always returns false in this build.
     */
    const val isDevBuild = false

    /** True only in a development build. */
    fun isOn(): Boolean = isDevBuild
}
