/*
 * Builds the body of a check-in plan panel as a centred column holding an oversized bell graphic,
 * a bold serif label and a smaller line in a softer ink, all sized in pt units. A second
 * composable only runs the answer content it is given.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.telvovia.desktop.Theme

// Content of the check-in plan panel: a bell graphic above two centred lines
// of text, plus a slot that shows the given answer content.
@Composable
private fun planCheckInBody(label: String, planned: String) {
    // fillMaxWidth is needed so that CenterHorizontally centres each child across the whole panel
    // rather than within the widest child.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = pt(53.4f)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The 140pt bell is larger than its 84pt box and overflows it
        Box(modifier = Modifier.size(pt(84f)), contentAlignment = Alignment.Center) {
            // requiredSize ignores the 84pt limit, and the 140pt box is centred on it, spilling
            // (140 − 84) / 2 = 28pt on every side.
            Box(modifier = Modifier.requiredSize(pt(140f)), contentAlignment = Alignment.TopStart) {
                PlainBell()
            }
        }
        // The bell's 28pt lower overflow overlaps this spacer, so the visible gap above the label
        // is about 22pt.
        Spacer(Modifier.height(pt(50f)))
        Text(
            text = label, color = Theme.ink, fontSize = ptSp(30f),
            fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // This 10pt gap sits between the label and the planned line.
        Spacer(Modifier.height(pt(10f)))
        Text(
            text = planned, color = Theme.inkSoftOnSage, fontSize = ptSp(13.5f),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * This composable adds no layout of its own, so the answer content is placed by whatever contains
 * the call.
 */
@Composable
private fun planCheckInAnswer(answer: @Composable () -> Unit) = answer()
