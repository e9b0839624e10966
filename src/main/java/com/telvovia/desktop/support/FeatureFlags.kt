/*
 * Holds one process-wide flag, false at start, settable only inside this object.
 */
package com.telvovia.desktop.support

/**
 * Whether milestone celebrations are shown.
 */
public object FeatureFlags
{
    public var milestonesEnabled: Boolean = false
        private set
}
