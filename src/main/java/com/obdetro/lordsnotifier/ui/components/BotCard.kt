/*
 * Renders one bot as a card. All of its time-dependent readings (state, notice, reading, shield
 * and leader) come from the Bot at a single nowMillis, so they agree with each other. Each status
 * carries a Tone, and toneColor turns it into a theme colour for the border, headline and lines.
 * The action row holds exactly one of Iniciar, Reanudar or Pausar, and may add Renovar acceso and
 * Revivir líder, all disabled while isBusy. A tap on the card body goes to onClick, while each
 * button has its own callback.
 */
package com.obdetro.lordsnotifier.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdetro.lordsnotifier.data.model.Bot
import com.obdetro.lordsnotifier.data.model.Tone
import com.obdetro.lordsnotifier.data.model.leaderInfo
import com.obdetro.lordsnotifier.ui.theme.AmberAccent
import com.obdetro.lordsnotifier.ui.theme.EmeraldAccent
import com.obdetro.lordsnotifier.ui.theme.RoseAccent
import com.obdetro.lordsnotifier.ui.theme.TextMuted
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

/**
 * The when is exhaustive over Tone, so adding a new Tone value will not compile until it is given
 * a colour here.
 */
private fun toneColor(tone: Tone): Color = when (tone) {
    Tone.GOOD -> EmeraldAccent
    Tone.WARN -> AmberAccent
    Tone.BAD -> RoseAccent
    Tone.NEUTRAL -> TextMuted
}

/**
 * One bot of the dashboard: state, reading, service, gems, shield, map and leader, with the
 * actions the bot's own flags allow. Tapping the card opens its configuration.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BotCard(
    bot: Bot,
    isBusy: Boolean,
    onClick: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onResume: () -> Unit,
    onRenew: () -> Unit,
    onReviveLeader: () -> Unit,
    clientConnected: Boolean,
    nowMillis: Long
) {
    // All five readings use the same instant, so a redraw cannot show a state and a shield from
    // different moments.
    val state = bot.currentState(nowMillis)
    val notice = bot.currentStateNotice(nowMillis)
    val reading = bot.readingStatus(nowMillis)
    val shield = bot.currentShieldActive(nowMillis)
    // leaderInfo takes seconds, so the milliseconds are divided by 1000 with truncation: 90,999 ms
    // becomes 90 s.
    val leader = bot.leaderInfo(nowMillis / 1000)
    // Clipping before clickable keeps the ripple inside the rounded corners. The border is the
    // state's tone colour at 45% opacity.
    CyberCard(
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick),
        borderColor = toneColor(state.tone).copy(alpha = 0.45f)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // The guild tag is appended in brackets only when it is non-null. For example,
                // name Foo with tag ABC shows "Foo [ABC]".
                Text(
                    bot.name + (bot.guildTag?.let { " [$it]" } ?: ""),
                    color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold
                )
                // In a client's view the admin also sees the IGG id of each account.
                if (clientConnected) Text("IGG ${bot.iggId}", color = TextMuted, fontSize = 11.sp)
            }
            Text(state.title, color = toneColor(state.tone), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Text(state.description, color = TextSecondary, fontSize = 12.sp)
        // The notice is shown only when it exists and differs from the description, so the same
        // text never appears twice.
        if (notice != null && notice != state.description) Text(notice, color = AmberAccent, fontSize = 12.sp)
        Text(reading.text, color = toneColor(reading.tone), fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        // listOfNotNull drops a missing label or service text, so a single value is shown without
        // a dangling separator.
        Text(
            listOfNotNull(bot.subscriptionInfo.label, bot.getServiceText()).joinToString(" · "),
            color = toneColor(bot.getServiceTone()), fontSize = 12.sp
        )
        // The gems, shield and map items are joined with three spaces. A null shield reading omits
        // the shield item, and only an explicit false turns the whole line rose.
        Text(
            listOfNotNull(
                bot.gems?.let { "💎 $it" },
                when (shield) {
                    true -> "🛡 Escudo activo"
                    false -> "⚠ Sin escudo"
                    null -> null
                },
                bot.mapLabel + (bot.coordinates?.let { " · $it" } ?: "")
            ).joinToString("   "),
            color = if (shield == false) RoseAccent else TextSecondary, fontSize = 12.sp
        )
        // The leader line appears only when leaderInfo returns something for this moment.
        if (leader != null) Text(leader.text, color = toneColor(leader.tone), fontSize = 12.sp)
        // FlowRow wraps the buttons onto a new line when they do not fit the card width.
        FlowRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // running == null counts as running; only an explicit false offers Start.
            if (bot.running == false) CyberButton("Iniciar", onStart, enabled = !isBusy, compact = true)
            else if (bot.pausedByPlayer) CyberButton("Reanudar", onResume, enabled = !isBusy, compact = true)
            else CyberButton("Pausar", onStop, enabled = !isBusy, compact = true)
            // Renew and revive are independent of the run buttons, so they can appear next to any
            // of them.
            if (bot.needsRenewal) CyberButton("Renovar acceso", onRenew, enabled = !isBusy, compact = true)
            // canRequest is compared with true because leader may be null.
            if (leader?.canRequest == true) CyberButton("Revivir líder", onReviveLeader, enabled = !isBusy, compact = true)
        }
    }
}
