/*
 * Orders plans by ascending check-in time; equal times compare as equal.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.Plan

private class ScheduledPlansComparator : Comparator<Plan> {

    override fun compare(a: Plan, b: Plan): Int = a.checkInAtMillis.compareTo(b.checkInAtMillis)
}
