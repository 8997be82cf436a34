/*
 * Shows the confirm button's label, switching to a progress text while the shared provisioning
 * flag is true.
 */
package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ConfirmButtonLabel(
   private val isProvisioning: MutableState<Boolean>
) {
   @Composable
   fun RowScope.Content() {
      Text(if (isProvisioning.value) "Confirmando…" else "Confirmar concesión")
   }
}
