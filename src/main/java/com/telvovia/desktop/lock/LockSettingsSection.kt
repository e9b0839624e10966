/*
 * Renders the App Lock settings panel and runs a two-step passcode setup dialog. One nullable
 * SetupStep held in LockSettingsSection decides whether the dialog shows and which step it is on.
 * SetupDialog keeps no state of its own: every keystroke and step change goes back through
 * onStepChange, which replaces that held step. The passcode reaches AppLockGate.setPasscode only
 * after the no-recovery step is confirmed, and storing it ends the flow by clearing the step to
 * null.
 */
package com.telvovia.desktop.lock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.lock_confirm_cancel
import com.telvovia.desktop.generated.resources.lock_confirm_confirm
import com.telvovia.desktop.generated.resources.lock_confirm_proceed
import com.telvovia.desktop.generated.resources.lock_passcode_confirm_placeholder
import com.telvovia.desktop.generated.resources.lock_passcode_mismatch
import com.telvovia.desktop.generated.resources.lock_passcode_no_recovery
import com.telvovia.desktop.generated.resources.lock_passcode_no_recovery_warning
import com.telvovia.desktop.generated.resources.lock_passcode_placeholder
import com.telvovia.desktop.generated.resources.lock_passcode_too_short
import com.telvovia.desktop.generated.resources.lock_set_a_passcode
import com.telvovia.desktop.generated.resources.lock_set_a_passcode_body
import com.telvovia.desktop.generated.resources.lock_settings_title
import com.telvovia.desktop.generated.resources.lock_settings_toggle
import com.telvovia.desktop.generated.resources.lock_settings_toggle_body
import com.telvovia.desktop.generated.resources.premium_word
import com.telvovia.desktop.support.AppLockGate
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MirroredSwitch

import org.jetbrains.compose.resources.stringResource

/** The App Lock panel inside the Settings sheet: a lock toggle gated on Premium, and a
 *  set-passcode flow that runs when no passcode is set yet.
 *
 *  Without Premium the toggle shows a padlock and tapping it calls [onOpenPaywall]
 *  instead of enabling the lock. Without a passcode, the set-passcode dialog makes the
 *  user retype it and confirm that it has no recovery before it is stored. */
@Composable
fun LockSettingsSection(appModel: AppModel, lockGate: AppLockGate, onOpenPaywall: () -> Unit) {
  // Null means no dialog is shown. A non-null value is the current step together with whatever has
  // been typed into it. It survives recomposition but not removal of this section from
  // composition.
  var setup by remember { mutableStateOf<SetupStep?>(null) }
  // This is a Boolean despite its name. When it is false, the row switches to paywall mode: a
  // padlock icon instead of the switch, and a tap opens the paywall.
  val capabilities = appModel.capabilities.allowsAppLock
  Column {
    Text(
      stringResource(Res.string.lock_settings_title),
      color = Theme.ink,
      fontSize = 18.sp,
      fontWeight = FontWeight.SemiBold,
    )
    // The branch order matters. The capability check comes first, so a user without Premium never
    // touches the gate. If the lock is off but a passcode already exists, the lock is enabled
    // directly without asking again. Setup starts only when there is no passcode, and any enabled
    // state is turned off. The gate's fields are read when the click happens, so the remembered
    // lambda does not capture stale values.
    val toggle =
      remember(capabilities, onOpenPaywall, lockGate) {
        {
          when {
            !capabilities -> onOpenPaywall()
            !lockGate.lockEnabled && lockGate.hasPasscode -> lockGate.setEnabled(true)
            // This opens the dialog at its first step. Nothing is stored or enabled here.
            !lockGate.lockEnabled -> setup = SetupStep.EnterPasscode()
            else -> lockGate.setEnabled(false)
          }
        }
      }
    // The whole row is the click target, so a tap anywhere on it runs toggle.
    Row(
      modifier = Modifier.fillMaxWidth().clickable(onClick = toggle).padding(vertical = 12.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) gives the two texts the leftover width, which keeps the switch or icon pinned
      // at the far edge.
      Column(modifier = Modifier.weight(1f)) {
        Text(stringResource(Res.string.lock_settings_toggle), color = Theme.ink, fontSize = 15.sp)
        Text(
          stringResource(Res.string.lock_settings_toggle_body),
          color = Theme.inkSoft,
          fontSize = 13.sp,
          modifier = Modifier.padding(top = 2.dp),
        )
      }
      // The switch only displays lockGate.lockEnabled as read during composition. The padlock's
      // content description uses the Premium word, so screen readers announce why the row is
      // locked.
      if (capabilities) {
        MirroredSwitch(lockGate.lockEnabled, Theme.switchColors)
      } else {
        Icon(
          imageVector = Icons.Filled.Lock,
          contentDescription = stringResource(Res.string.premium_word),
          tint = Theme.inkSoft,
        )
      }
    }
  }
  // The dialog is composed only while a step is held. It sits outside the Column, so it adds
  // nothing to the panel's layout.
  setup?.let { step ->
    val onStepChange = remember { { updated: SetupStep -> setup = updated } }
    val onCancel = remember { { setup = null } }
    // This stores the passcode and then clears the step so the dialog closes. It is keyed on
    // lockGate, so a different gate gets a new lambda rather than one that writes to the old gate.
    val onStored =
      remember(lockGate) {
        { stored: String ->
          lockGate.setPasscode(stored)
          setup = null
        }
      }
    SetupDialog(
      step = step,
      onStepChange = onStepChange,
      onDismiss = onCancel,
      onConfirmed = onStored,
    )
  }
}

/** Passcode + confirmation entry, then the no-recovery confirmation.
 *  [onStepChange] moves the flow forward; [onConfirmed] receives the passcode to store. */
@Composable
private fun SetupDialog(
  step: SetupStep,
  onStepChange: (SetupStep) -> Unit,
  onDismiss: () -> Unit,
  onConfirmed: (String) -> Unit,
) {
  // Each step shows its own AlertDialog. Cancelling or dismissing either one calls onDismiss,
  // which drops the whole flow along with any typed text.
  when (step) {
    is SetupStep.EnterPasscode -> {
      // These messages are resolved here, in composable scope, because stringResource cannot be
      // called inside the onClick lambda.
      val shortPasscodeError = stringResource(Res.string.lock_passcode_too_short)
      val mismatchError = stringResource(Res.string.lock_passcode_mismatch)
      AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
          TextButton(
            onClick = {
              when {
                // The checks run in order, with length first. For example, "12" with a
                // confirmation of "12" gives the too-short error, "1234" against "1243" gives the
                // mismatch error, and "1234" twice moves on carrying only the passcode. The length
                // counts characters of any kind.
                step.passcode.length < 4 -> onStepChange(step.copy(error = shortPasscodeError))
                step.passcode != step.confirm -> onStepChange(step.copy(error = mismatchError))
                else -> onStepChange(SetupStep.ConfirmNoRecovery(step.passcode))
              }
            },
          ) {
            Text(stringResource(Res.string.lock_confirm_proceed))
          }
        },
        dismissButton = {
          TextButton(onClick = onDismiss) { Text(stringResource(Res.string.lock_confirm_cancel)) }
        },
        title = { Text(stringResource(Res.string.lock_set_a_passcode)) },
        text = {
          Column {
            Text(stringResource(Res.string.lock_set_a_passcode_body), color = Theme.inkSoft, fontSize = 13.sp)
            // Each edit copies the step with the new text and clears the error, so a stale message
            // disappears as soon as the user types again.
            OutlinedTextField(
              value = step.passcode,
              onValueChange = { entered -> onStepChange(step.copy(passcode = entered, error = null)) },
              modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
              placeholder = { Text(stringResource(Res.string.lock_passcode_placeholder)) },
              singleLine = true,
              visualTransformation = PasswordVisualTransformation(),
              colors =
                OutlinedTextFieldDefaults.colors(
                  focusedTextColor = Theme.ink,
                  unfocusedTextColor = Theme.ink,
                  focusedBorderColor = Theme.accent,
                  unfocusedBorderColor = Theme.hairline,
                ),
            )
            OutlinedTextField(
              value = step.confirm,
              onValueChange = { entered -> onStepChange(step.copy(confirm = entered, error = null)) },
              modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
              placeholder = { Text(stringResource(Res.string.lock_passcode_confirm_placeholder)) },
              singleLine = true,
              visualTransformation = PasswordVisualTransformation(),
              colors =
                OutlinedTextFieldDefaults.colors(
                  focusedTextColor = Theme.ink,
                  unfocusedTextColor = Theme.ink,
                  focusedBorderColor = Theme.accent,
                  unfocusedBorderColor = Theme.hairline,
                ),
            )
            // The error shows below both fields until the next edit to either field clears it.
            step.error?.let {
              Text(it, color = Theme.inkSoft, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
          }
        },
        containerColor = Theme.background,
      )
    }
    is SetupStep.ConfirmNoRecovery ->
      AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
          TextButton(onClick = { onConfirmed(step.passcode) }) {
            // Pressing this button hands step.passcode to onConfirmed, which is the first point at
            // which the passcode leaves the dialog's state.
            Text(stringResource(Res.string.lock_confirm_confirm))
          }
        },
        dismissButton = {
          TextButton(onClick = onDismiss) { Text(stringResource(Res.string.lock_confirm_cancel)) }
        },
        title = { Text(stringResource(Res.string.lock_passcode_no_recovery)) },
        text = {
          Text(stringResource(Res.string.lock_passcode_no_recovery_warning), color = Theme.inkSoft, fontSize = 13.sp)
        },
        containerColor = Theme.background,
      )
  }
}
