/*
 * Bundles an annual plan, a list of smaller plans, and the chosen plan.
 */
package com.telvovia.desktop.license

private class Plans(val annual: PlanData, val small: List<PlanData>, val chosen: PlanData)
