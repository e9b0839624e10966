/*
 * Holds fixed pieces of composable home-screen content as shared values: two accent-coloured 15sp
 * labels, a plus icon, and an empty-state card for a first goal. Each field is a lambda built once
 * when the object initialises, so every caller reuses the same instance instead of creating a new
 * one on each recomposition. The labels take a RowScope receiver and the card a ColumnScope
 * receiver, so they only fit slots of those kinds. All text is read through stringResource, so it
 * resolves during composition.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.home_first_goal_target
import com.telvovia.desktop.generated.resources.home_first_goal_title
import com.telvovia.desktop.generated.resources.home_plan_a_spend
import com.telvovia.desktop.generated.resources.home_see_your_week
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSoft
import com.telvovia.domain.Money
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsHomeScreen {
  /**
   * Same size and colour as `lambda-3`, but Medium weight instead of SemiBold.
   */
  @JvmField
  val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(Res.string.home_plan_a_spend),
        color = Theme.accent,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium)
  }

  /**
   * A null contentDescription means accessibility services skip the icon, so any label must come
   * from the element around it.
   */
  @JvmField
  val `lambda-2`: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, contentDescription = null)
  }

  @JvmField
  val `lambda-3`: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(Res.string.home_see_your_week),
        color = Theme.accent,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold)
  }

  /**
   * Lays out the tilted picture, the title and the progress section as one full-width column with
   * 18dp gaps between them.
   */
  @JvmField
  val `lambda-4`: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
      // Even at zero height the Spacer counts as a child, so spacedBy adds an 18dp gap above the
      // picture, pushing it 26dp below the top with the 8dp padding.
      Spacer(modifier = Modifier.height(0.dp))
      // Modifiers after rotate are drawn rotated, so the shadow, white fill and padding all tilt
      // by 2 degrees. The padding leaves a 20dp strip below the picture and 6dp on the other
      // sides, making the frame 152 by 122dp.
      Box(
          modifier =
              Modifier.rotate(-2f)
                  .shadow(elevation = 3.dp)
                  .background(Color.White)
                  .padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 20.dp),
          contentAlignment = Alignment.TopStart) {
        // The fixed 140 by 96dp inner area keeps the frame the same size, whatever the icon.
        Box(
            modifier =
                Modifier.size(width = 140.dp, height = 96.dp)
                    .background(Color(0xFFC9D8C8)),
            contentAlignment = Alignment.Center) {
          Icon(
              Icons.Filled.Add,
              contentDescription = null,
              modifier = Modifier.size(28.dp),
              tint = receiptGreen)
        }
      }
      Text(
          stringResource(Res.string.home_first_goal_title),
          color = receiptInk,
          fontSize = 20.sp,
          fontWeight = FontWeight.SemiBold,
          fontFamily = FontFamily.Serif,
          textAlign = TextAlign.Center)
      Column(
          modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp),
          horizontalAlignment = Alignment.CenterHorizontally) {
        // Clipping before background gives the 9dp track rounded ends. Only the faint track is
        // drawn, so the bar always reads as empty.
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .height(9.dp)
                    .clip(CircleShape)
                    .background(receiptSoft.copy(alpha = 0.25f)))
        // Money.zero is formatted by MoneyFormatting.string and passed as the resource's format
        // argument, so the target shows a zero amount.
        Text(
            stringResource(
                Res.string.home_first_goal_target, MoneyFormatting.string(Money.zero)),
            color = receiptSoft,
            fontSize = 15.sp)
      }
    }
  }
}
