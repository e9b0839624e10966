/*
 * Draws the category picker as a grid of tiles that fills the available width, with one tile for
 * each picture-and-id pair in a fixed list. Clicking a tile passes its id to onSelect, and
 * clicking the tile that is already selected passes null, so selection toggles. The caller owns
 * the selection and gets every change through onSelect. Each click is also reported through
 * trackedClickable under the given area.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.support.ReceiptPicture
import com.telvovia.desktop.support.trackedClickable

/**
 * The order of these pairs is the order of the grid, read row by row. Each id is the selection
 * value, the tracking itemKey and the key for the tile's title. With 24 entries, both 3 and 2
 * columns give only full rows.
 */
private val tileKinds = listOf(
    ReceiptPicture.CART to "shopping_food",
    ReceiptPicture.PLATE to "food",
    ReceiptPicture.MEDICAL to "healthcare",
    ReceiptPicture.TELEVISION to "entertainment",
    ReceiptPicture.GBP to "essentials",
    ReceiptPicture.B to "bills",
    ReceiptPicture.BUS to "transportation",
    ReceiptPicture.DUMBBELL to "health_fitness",
    ReceiptPicture.SHIELD to "insurance",
    ReceiptPicture.MAIL to "subscriptions",
    ReceiptPicture.STAR to "pets",
    ReceiptPicture.SCISSORS to "beauty",
    ReceiptPicture.FORK to "eating_out",
    ReceiptPicture.HOUSE to "home",
    ReceiptPicture.BACKPACK to "education",
    ReceiptPicture.BANKNOTE to "cash",
    ReceiptPicture.SUN to "leisure",
    ReceiptPicture.FLAG to "holiday",
    ReceiptPicture.CLOCK to "overtime",
    ReceiptPicture.AIRPLANE to "travel",
    ReceiptPicture.RUBIC to "gifts",
    ReceiptPicture.GIFTS to "events",
    ReceiptPicture.TELVOVIA to "savings",
    ReceiptPicture.NEO1 to "other",
)

/**
 * The category tile grid, filling the width: each tile in a row gets an equal share of it.
 *
 * The number of columns is decided by measuring: the label "Transportation" is measured with
 * `rememberTextMeasurer` (13 sp, medium, single line) and compared with the width one tile gets
 * in a 3-column row. If it fits, the grid uses 3 columns, otherwise 2.
 */
@Composable
private fun BoxWithConstraintsScope.categoryTileGridContent(
    selection: String,
    onSelect: (String?) -> Unit,
    trackArea: String,
    names: Map<String, String>,
    onTextFocusChanged: (Boolean) -> Unit,
    enabled: Boolean,
) {
    val tileTitleStyle = TextStyle(fontWeight = FontWeight.Medium, fontSize = 13.sp)
    // rememberTextMeasurer keeps the measurer across recompositions, but the label is measured
    // again on every composition, so a width change can switch the column count.
    val measurer = rememberTextMeasurer()
    val tileTextPx =
        measurer.measure("Transportation", tileTitleStyle, softWrap = false, maxLines = 1).size.width
    // Width of one tile in a 3-column row, in px to compare with the measured text.
    val tileWidthPx =
        with(LocalDensity.current) { ((maxWidth - 12.dp) / 3 - 8.dp).toPx() }
    // For example, with maxWidth 300 dp the tile width is (288 / 3 − 8) = 88 dp, or 88 px at
    // density 1. A label 95 px wide then gives 2 columns.
    val columns = if (tileTextPx <= tileWidthPx) 3 else 2
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // chunked splits the list into rows of columns tiles each, and only the last row can be
        // shorter.
        tileKinds.chunked(columns).forEach { tileRow ->
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair splits into the tile's picture and its category id.
                tileRow.forEach { (kind, id) ->
                    val cell = Modifier.weight(1f).fillMaxHeight()
                    // A pair whose id is "other" is drawn by OtherTile, and names must then hold
                    // the "other" key because getValue throws if it is absent.
                    if (id == "other") {
                        // The free-text tile fills the same cell as the other tiles.
                        OtherTile(
                            selection = selection,
                            onSelect = onSelect,
                            trackArea = trackArea,
                            name = names.getValue("other"),
                            onTextFocusChanged = onTextFocusChanged,
                            modifier = cell,
                            enabled = enabled,
                        )
                        // This return ends only the current tile's lambda, so the row goes on with
                        // its next tile.
                        return@forEach
                    }
                    // A tile counts as selected only when the caller's selection string equals its
                    // id exactly.
                    val selected = selection == id
                    // The click handler gets the selected value from this composition, so a click
                    // on a selected tile sends null and clears the choice. A click on any other
                    // tile sends that tile's id.
                    TileBody(
                        kind = kind,
                        selected = selected,
                        modifier =
                            cell.trackedClickable(
                                area = trackArea,
                                element = "choose_category",
                                itemKey = id, // the category this tile picks
                                role = Role.Button,
                                enabled = enabled,
                            ) { onSelect(if (selected) null else id) },
                        title = { tileTitle(names, id) },
                    )
                }
                // Empty cells keep the last row's tiles the same width as the others.
                repeat(columns - tileRow.size) { Box(Modifier.weight(1f)) }
            }
        }
    }
}
