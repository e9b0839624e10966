/*
 * Reads the selected tab index once and hands it to Stats.screenOpened without changing any state.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.Stats

// Reports the currently selected tab as an opened screen.
internal fun screenOpened(selectedTab: MutableState<Int>) {
    Stats.screenOpened(selectedTab.value)
}
