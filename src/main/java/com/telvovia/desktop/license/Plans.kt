/*
 * Bundles an annual plan, a list of smaller plans, and the chosen plan.
 */
package com.telvovia.desktop.license

internal class Plans(val annual: PlanData, val small: List<PlanData>, val chosen: PlanData)
