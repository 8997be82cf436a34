package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obdetro.lordsnotifier.data.repository.AdminRepository
import com.obdetro.lordsnotifier.data.repository.Op
import com.obdetro.lordsnotifier.data.repository.ProvisionResponse

internal class ProvisionConfirmation(
   private val adminRepo: AdminRepository,
   private val review: ProvisionReview,
   private val provisionResult: MutableState<ProvisionResponse?>,
   private val reviewedProvision: MutableState<ProvisionReview?>,
   private val refresh: MutableIntState,
   private val provisionError: MutableState<String?>,
   private val isProvisioning: MutableState<Boolean>
) {
   suspend fun confirm() {
      try {
         // A null months value requests a lifetime grant. The review's requestId and the
         // expiration it saw are sent, and preview = false commits the grant.
         when (
            val operation = adminRepo.provision(
               iggId = review.igg,
               clientId = review.client.id,
               months = review.months,
               requestId = review.requestId,
               permanent = review.months == null,
               preview = false,
               expectedExpirationDate = review.result.currentExpirationDate
            )
         ) {
            is Op.Ok -> {
               provisionResult.value = operation.value
               reviewedProvision.value = null
               // The client list is reloaded only after a successful grant.
               loadClients(refresh)
            }
            is Op.Fail -> {
               // An uncertain failure may have been applied, so the message asks to check before
               // confirming again.
               provisionError.value = operation.message +
                  if (operation.uncertain) " Consulta el resultado antes de volver a confirmar." else ""
               // The review is dropped on failure too, so retrying needs a fresh review.
               reviewedProvision.value = null
            }
         }
      } finally {
         // The in-progress flag is cleared on success and on failure alike.
         isProvisioning.value = false
      }
   }
}
