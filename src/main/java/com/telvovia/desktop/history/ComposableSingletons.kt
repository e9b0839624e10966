package com.telvovia.desktop.history

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.history_export_csv
import com.telvovia.desktop.home.AppTitleRow
import org.jetbrains.compose.resources.stringResource

/**
 * Holder for singleton lambda instances, to hold the same lambda instance (and the same function type)
 * across multiple composition sites.
 */
internal object ComposableSingletons {
    /**
     * Share icon for the CSV export action.
     */
    val shareIconFirst: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            Icons.Filled.Share,
            contentDescription = stringResource(Res.string.history_export_csv),
            tint = Theme.accent,
        )
    }

    /**
     * Share icon for the CSV export action.
     */
    val shareIconSecond: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            Icons.Filled.Share,
            contentDescription = stringResource(Res.string.history_export_csv),
            tint = Theme.accent,
        )
    }

    /**
     * Share icon for the CSV export action.
     */
    val shareIconThird: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            Icons.Filled.Share,
            contentDescription = stringResource(Res.string.history_export_csv),
            tint = Theme.accent,
        )
    }

    /**
     * List item showing the app title row.
     */
    val appTitleItem: @Composable LazyItemScope.() -> Unit = {
        AppTitleRow()
    }

    /**
     * List item with a 12 dp vertical spacer.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
}
