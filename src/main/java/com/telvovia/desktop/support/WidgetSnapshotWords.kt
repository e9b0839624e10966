package com.telvovia.desktop.support

/** Static words used in a widget snapshot. */
data class WidgetSnapshotWords(
    val logFirstDiff: String = "Log your first Diff",
    val ready: String = "Ready",
    val today: String = "Today",
    val diffsLogged: (Int) -> String = { n -> if (n == 1) "1 Diff logged" else "$n Diffs logged" },
    val ofTarget: (String) -> String = { "of $it" },
    val labels: WidgetSnapshot.Labels = WidgetSnapshot.Labels(),
)
