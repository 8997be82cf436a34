/*
 * Renders one entry of a lazy list of clients as a bordered card around ClientCardContent. The
 * class holds the client list plus shared state holders and callbacks, and hands them unchanged to
 * the card content.
 */
package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obdetro.lordsnotifier.data.repository.ClientItem
import com.obdetro.lordsnotifier.data.repository.ProvisionResponse
import com.obdetro.lordsnotifier.ui.components.CyberCard
import com.obdetro.lordsnotifier.ui.theme.CyanAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder

class ClientItemContent(
   private val items: List<ClientItem>,
   private val selectedTab: MutableIntState,
   private val selectedClient: MutableState<ClientItem?>,
   private val iggInput: MutableState<String>,
   private val provisionResult: MutableState<ProvisionResponse?>,
   private val onAddClientBot: (Long, String) -> Unit,
   private val onNavigateToClientView: (Long, String) -> Unit
) {
   @Composable
   fun LazyItemScope.Item(index: Int) {
      // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
      val item = items[index]
      // Clients that already manage accounts get a highlighted border.
      CyberCard(
         borderColor = if (item.managedAccounts > 0) CyanAccent.copy(alpha = 0.5f) else ObsidianCardBorder
      ) {
         // Every card receives the same state objects, so a selection, input or provision result
         // written from one card is seen by all cards.
         ClientCardContent(
            item,
            selectedTab,
            selectedClient,
            iggInput,
            provisionResult,
            onAddClientBot,
            onNavigateToClientView
         )
      }
   }
}
