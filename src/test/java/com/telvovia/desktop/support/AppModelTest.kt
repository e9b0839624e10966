/*
 * Tests AppModel over a PersistenceStore in a temp folder, mostly by building a second model over
 * the same folder to read what the first one wrote. It covers label trimming and the stored diff,
 * and a write that fails partway through answering a plan. It also covers recovery from a damaged
 * state file, monthly rule materialisation gated on the entitlement, and the check-in notifier's
 * one-time wording for each plan.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.Money
import com.telvovia.domain.Plan
import com.telvovia.domain.PlanKind
import java.io.File
import java.nio.file.Files
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppModelTest {
    private val dir: File = Files.createTempDirectory("state").toFile()

    /**
     * Each call builds a new model over the same folder, which acts as a restart.
     */
    private fun model() = AppModel(PersistenceStore(dir))

    @Test fun `a logged decision survives a restart`() {
        val logged = model().logDecision(Money(1200), Money(450), "  Lunch ", null)
        val found = model().decision(logged.id)!!
        assertEquals("Lunch", found.label)
        // The label comes back trimmed, and the diff is 1200 minus 450, which is 750.
        assertEquals(750L, found.diffCents.value)
    }

    @Test fun `a plan whose answer fails at its second write is not logged again on the retry`() {
        // A folder in the temp file's place makes the write after the decision's fail.
        val blocker = File(dir, "state.json.tmp")
        var blockNextWrite = false
        // The lambda creates the blocker folder only while blockNextWrite is true.
        val model = AppModel(PersistenceStore(dir)) { if (blockNextWrite) blocker.mkdir() }
        val now = System.currentTimeMillis()
        // Check-in one second ago and expiry a day later (86,400,000 ms), so the plan is waiting
        // for an answer.
        val plan = model.addPlan("Shoes", Money(5000), now - 1000, now + 86_400_000)
        blockNextWrite = true
        assertTrue(runCatching { model.answerPlan(plan.id, Money(3000)) }.isFailure)
        blockNextWrite = false
        blocker.delete()
        // The retry finds the plan no longer waiting, and it must not log the answer a second
        // time.
        assertEquals(AppModel.PlanAnswer.NotWaiting, model.answerPlan(plan.id, Money(3000)))
        // A reloaded model holds exactly the one decision from the first attempt.
        assertEquals(1, model().decisions.size)
    }

    @Test fun `a damaged state file is moved aside and the app starts empty`() {
        // Truncated JSON that cannot be parsed.
        File(dir, "state.json").writeText("{\"decisions\": [{\"id\": ")
        val damaged = model()
        assertTrue(damaged.lastLoadWasUnreadable)
        assertTrue(damaged.decisions.isEmpty())
        // Exactly one file moved aside, and it keeps the damaged bytes unchanged.
        val aside = dir.listFiles()!!.single { it.name.startsWith("state.json.unreadable-") }
        assertEquals("{\"decisions\": [{\"id\": ", aside.readText())
        // The fresh state written in its place reads back cleanly.
        assertFalse(model().lastLoadWasUnreadable)
    }

    @Test fun `a monthly rule materialises its due months once, after the logged one`() {
        val model = model()
        val first = model.logDecision(Money(3000), Money(1000), "Gym", null, repeatsMonthly = true)
        val rule = model.recurringRules.single()
        // Two months and a day after now, so two monthly dates after the logged one are due.
        val later = ZonedDateTime.now(model.calendar.zoneId).plusMonths(2).plusDays(1).toInstant()
        // The free tier makes no recurring diffs.
        model.materialiseRecurring(later)
        assertTrue(model.paidOut(rule).isEmpty())
        model.setEntitlementFromServer(true)
        // Running twice with the same instant must not add anything a second time, which the count
        // of 2 below confirms.
        model.materialiseRecurring(later)
        model.materialiseRecurring(later)
        val paid = model().paidOut(rule)
        assertEquals(2, paid.size)
        // Both paid-out decisions fall after the first day, each with 3000 minus 1000, which is
        // 2000.
        assertTrue(paid.all { it.dayKey > first.dayKey && it.diffCents.value == 2000L })
    }

    @Test fun `the check-in notifier asks once per waiting plan, in the plan kind's words`() = runBlocking {
        val sent = mutableListOf<String>()
        // The sink records each title and body as one string, so the order and count of calls can
        // be checked.
        val notifier = CheckInNotifier { title, body -> sent += "$title: $body" }
        // Plans a and b check in at 1000 and expire at 5000; c does not check in until 9000.
        val plans = listOf(
            Plan("a", "Coffee", Money(500), checkInAtMillis = 1000, expiresAtMillis = 5000),
            Plan("b", "Boots", Money(9000), 1000, 5000, kind = PlanKind.THINKING),
            Plan("c", "Train", Money(2000), 9000, 20000),
        )
        // At 2000, a and b are due and c is not; the second call at 3000 must send nothing new.
        notifier.announce(plans, nowMillis = 2000)
        notifier.announce(plans, nowMillis = 3000)
        // The THINKING plan is asked whether it is still wanted, and the default kind is asked how
        // it went.
        assertEquals(listOf("Keep the Diff: How did Coffee go?", "Keep the Diff: Still want Boots?"), sent)
    }
}
