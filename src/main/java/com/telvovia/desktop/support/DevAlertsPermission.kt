/*
 * Stands in for the alert permission with two states chosen from the environment: a starting state
 * that status returns unchanged, and an answer that ask applies once, only while the state is
 * still NOT_ASKED.
 */
package com.telvovia.desktop.support

/**
 * A development stand-in for the alert permission, with its state taken from
 * the environment rather than from the operating system.
 */
public class DevAlertsPermission(
    private var access: AlertsAccess,
    private val asked: AlertsAccess,
) : AlertsPermission
{
    /** The current state, unchanged by being read. */
    override fun status(): AlertsAccess = access

    /** Only a state that has not been asked yet changes, to the configured
     *  answer; once something has been chosen, asking again keeps it.
     */
    override fun ask(): AlertsAccess
    {
        // A start of ALLOWED, TURNED_OFF or NO_SYSTEM_SETTING is never changed by ask.
        if (access == AlertsAccess.NOT_ASKED) access = asked
        return access
    }

    public companion object
    {
        /**
         * The state this stand-in starts in, or null for the real permission.
         *
         * `KTD_ALERTS_ASK=deny` makes asking turn alerts off; anything else
         * allows them.
         */
        public fun fromEnvironment(env: (String) -> String?): DevAlertsPermission?
        {
            // An unset or unrecognised KTD_ALERTS_ACCESS returns null from the whole function, so
            // KTD_ALERTS_ASK is only read once a start state matches.
            val start = when (env("KTD_ALERTS_ACCESS"))
            {
                "allowed" -> AlertsAccess.ALLOWED
                "none" -> AlertsAccess.NO_SYSTEM_SETTING
                "not_asked" -> AlertsAccess.NOT_ASKED
                "turned_off" -> AlertsAccess.TURNED_OFF
                else -> return null
            }
            // Example: not_asked with KTD_ALERTS_ASK unset makes the first ask move to ALLOWED;
            // with deny it moves to TURNED_OFF.
            val ask = when (env("KTD_ALERTS_ASK"))
            {
                "deny" -> AlertsAccess.TURNED_OFF
                else -> AlertsAccess.ALLOWED
            }
            return DevAlertsPermission(start, ask)
        }
    }
}
