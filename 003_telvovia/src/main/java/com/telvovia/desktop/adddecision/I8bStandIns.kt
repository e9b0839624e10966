// Compile stand-in for i8b's worktree only: the real ModalOverlay is built by the add-decision
// area. Delete this file when it lands.
package com.telvovia.desktop.adddecision

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ModalOverlay(onDismissRequest: () -> Unit, maxWidth: Dp = 440.dp, content: @Composable () -> Unit) = content()
