/*
 * Tests the rules behind the alerts panel with a fake AlertsPermission. The fake reports a fixed
 * status, returns a fixed answer and counts calls to ask(). The state and counts checked in each
 * test show when the rules ask the system and when they decide from the reported status or the
 * panel's own state alone.
 */
package com.telvovia.desktop.support

import org.junit.Assert.assertEquals
import org.junit.Test

/** The alerts panel's answers to "turn on" and "maybe later", and when they ask the system. */
class AlertsPanelRulesTest {
    /**
     * status is what status() reports; answer is what ask() returns, and each ask() call adds one
     * to asked.
     */
    private class Permission(val status: AlertsAccess, val answer: AlertsAccess) : AlertsPermission {
        var asked = 0
        override fun status() = status
        override fun ask() = answer.also { asked++ }
    }

    @Test fun `turning on asks only while not asked, and a refusal shows the hint`() {
        val fresh = Permission(AlertsAccess.NOT_ASKED, AlertsAccess.ALLOWED)
        // While the status is NOT_ASKED, the rules ask; the answer ALLOWED gives on and asked.
        assertEquals(AlertsPanelState(on = true, asked = true), AlertsPanelRules.enable(AlertsPanelState(), fresh))
        val off = Permission(AlertsAccess.TURNED_OFF, AlertsAccess.ALLOWED)
        // A TURNED_OFF status is taken without asking and gives denied plus the hint.
        assertEquals(AlertsPanelState(asked = true, denied = true, hint = true), AlertsPanelRules.enable(AlertsPanelState(), off))
        val denied = AlertsPanelState(asked = true, denied = true)
        // A state that is already denied only gains the hint; fresh is not asked again, though its
        // status is still NOT_ASKED.
        assertEquals(denied.copy(hint = true), AlertsPanelRules.enable(denied, fresh))
        // fresh was asked once, at the first enable, and off was never asked.
        assertEquals(listOf(1, 0), listOf(fresh.asked, off.asked))
    }

    @Test fun `maybe later asks once and stays, then moves on`() {
        val fresh = Permission(AlertsAccess.NOT_ASKED, AlertsAccess.TURNED_OFF)
        val first = AlertsPanelRules.maybeLater(AlertsPanelState(), fresh)
        // The first maybe-later call asks; the answer TURNED_OFF is recorded as denied, and the
        // panel stays put.
        assertEquals(MaybeLaterResult(AlertsPanelState(asked = true, denied = true, maybeLaterDone = true), advance = false), first)
        // With maybeLaterDone set, the call keeps the state, asks nothing and moves on.
        assertEquals(MaybeLaterResult(first.state, advance = true), AlertsPanelRules.maybeLater(first.state, fresh))
        val decided = AlertsPanelRules.maybeLater(AlertsPanelState(), Permission(AlertsAccess.ALLOWED, AlertsAccess.ALLOWED))
        // An already ALLOWED status skips the ask and moves on at once.
        assertEquals(MaybeLaterResult(AlertsPanelState(maybeLaterDone = true), advance = true), decided)
        assertEquals(1, fresh.asked)
    }
}
