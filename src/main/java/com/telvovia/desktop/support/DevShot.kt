package com.telvovia.desktop.support

import java.awt.Window

/**
 * Development screen-capture hooks. In this build they do nothing.
 */
public object DevShot
{
    /** Nothing to capture. */
    public fun install(window: Window)
    {
    }

    /** Do nothing. */
    public fun snap(name: String)
    {
    }

    /** Nothing to leave running. */
    public fun finish()
    {
    }
}
