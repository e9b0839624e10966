/*
 * Composable pieces for a detail view. CategoryTag draws a category's icon on a rounded colored
 * tile next to its name, and GoalPhotoView shows a goal's stored photo. InfoRow lays out a title
 * with a caller-supplied value slot, which is usually filled by InfoValue, and InfoRule draws a
 * thin divider between rows. The row layout switches shape when the system font scale grows large,
 * so long labels stay readable.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.adddecision.receiptPictureForKey
import com.telvovia.desktop.goals.GoalPhotoStore
import com.telvovia.desktop.goals.loadImageBitmap
import com.telvovia.desktop.support.CategoryOption
import com.telvovia.desktop.support.ReceiptPictureArt
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSoft
import com.telvovia.domain.Goal

/**
 * 详情组件（[CategoryTag] / [GoalPhotoView] / [InfoRow] / [InfoRule] / [InfoValue]）。
 */

/// 分类用图标 + 显示名，无显示名时用 key。
@Composable
fun CategoryTag(key: String) {
    // The picture supplies both the tile's background color and the art drawn inside the 30dp
    // tile.
    val picture = receiptPictureForKey(key)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping comes before background, so the tile color fills only the rounded 8dp shape.
        Box(
            modifier = Modifier.size(30.dp).clip(RoundedCornerShape(8.dp))
                .background(picture.tile),
            contentAlignment = Alignment.Center,
        ) {
            ReceiptPictureArt(picture = picture, modifier = Modifier.size(18.dp))
        }
        Text(
            text = CategoryOption.displayName(key) ?: key,
            color = receiptInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/// 有图梦想目标的完整预览。无图或读图失败时不渲染。
@Composable
fun GoalPhotoView(goal: Goal) {
    val bitmap = goal.photoRef?.let {
        // remember is keyed on the photo reference, so the file is read once per reference and not
        // on every recomposition. runCatching turns any load exception into null, and the elvis
        // then returns early.
        remember(it) { runCatching { loadImageBitmap(GoalPhotoStore.file(it)) }.getOrNull() }
    } ?: return
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        // The image's own description is null, and semantics sets the goal name instead. Crop
        // fills a 1.6 ratio box capped at 320dp wide, so a full-width image is 200dp tall.
        Image(
            bitmap = bitmap, contentDescription = null,
            modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth().aspectRatio(1.6f)
                .clip(RoundedCornerShape(14.dp)).semantics { contentDescription = goal.name },
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable fun InfoRow(title: String, value: @Composable () -> Unit) {
    // At a font scale of 1.5 or more, the title stacks above the value. At 1.3, the side-by-side
    // row is kept.
    val scale = LocalDensity.current.fontScale
    if (scale >= 1.5f) {
        Column(
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp).padding(vertical = 2.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = receiptSoft, fontSize = 16.sp)
            value()
        }
    } else {
        // The weights split the width left after the 8dp gap in a 1 to 1.4 ratio. In a 256dp row,
        // that gives 248dp, about 103dp for the title and 145dp for the value. Both layouts keep a
        // 48dp minimum height.
        Row(
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp).padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, modifier = Modifier.weight(1f), color = receiptSoft, fontSize = 16.sp)
            Box(modifier = Modifier.weight(1.4f), contentAlignment = Alignment.CenterEnd) { value() }
        }
    }
}

@Composable fun InfoRule() {
    // The divider is a 1dp line in the soft color at 30% alpha.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(receiptSoft.copy(alpha = 0.30f)))
}

@Composable fun InfoValue(text: String) {
    // End alignment keeps wrapped lines flush right, matching the CenterEnd placement that the
    // side-by-side row gives the value.
    Text(text, color = receiptInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
         textAlign = TextAlign.End)
}
