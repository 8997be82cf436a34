/*
 * Renders the bot setup step of an admin form: a numeric ID field and a grid of month-option
 * chips, both writing into state objects passed in by the caller. The caller owns iggInput and
 * selectedMonthsIndex and reads them back, so this section performs no action of its own. The chip
 * selection is stored as an index into monthOptions, and both chip rows map their positions back
 * to that same list so the index always points at the right option.
 */
package com.obdetro.lordsnotifier.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdetro.lordsnotifier.ui.theme.EmeraldAccent
import com.obdetro.lordsnotifier.ui.theme.ObsidianBg
import com.obdetro.lordsnotifier.ui.theme.ObsidianCardBorder
import com.obdetro.lordsnotifier.ui.theme.ObsidianSurface
import com.obdetro.lordsnotifier.ui.theme.TextPrimary
import com.obdetro.lordsnotifier.ui.theme.TextSecondary

/**
 * Declared as a ColumnScope extension, so it can only be called inside a Column, and its heading,
 * field, chips and note stack directly into the caller's column. Only the String half of each
 * monthOptions pair is read here; the Int is never used in this function.
 */
@Composable
private fun ColumnScope.SectionBotSetup(
    iggInput: MutableState<String>,
    monthOptions: List<Pair<String, Int>>,
    selectedMonthsIndex: MutableState<Int>
) {
    Text(
        text = "2. Configurar Bot & Suscripción",
        color = TextPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(modifier = Modifier.height(12.dp))

    // onValueChange drops every non-digit character, so pasting "12a3" stores "123", and an empty
    // value is still allowed. The Number keyboard only suggests digits and does not enforce them,
    // which is why the filter is needed.
    OutlinedTextField(
        value = iggInput.value,
        onValueChange = { iggInput.value = it.filter { char -> char.isDigit() } },
        label = { Text("IGG ID del Jugador (Numérico)") },
        leadingIcon = { Icon(Icons.Default.VerifiedUser, contentDescription = null, tint = EmeraldAccent) },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextPrimary,
            unfocusedTextColor = TextPrimary,
            focusedBorderColor = EmeraldAccent,
            unfocusedBorderColor = ObsidianCardBorder
        )
    )

    Spacer(modifier = Modifier.height(14.dp))
    Text(
        text = "Tiempo de Activación / Renovación:",
        color = TextSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
    Spacer(modifier = Modifier.height(8.dp))

    // Opciones de meses repartidas en dos filas: las tres primeras y el resto
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Primera fila: las tres primeras opciones
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Positions in this row equal list indices, so indices 0 to 2 are written straight
            // into selectedMonthsIndex. With fewer than three options, this row simply shows fewer
            // chips.
            monthOptions.take(3).forEachIndexed { index, pair ->
                val label = pair.first
                FilterChip(
                    selected = selectedMonthsIndex.value == index,
                    onClick = { selectedMonthsIndex.value = index },
                    label = {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // The regex takes the first run of digits followed by a lowercase m,
                            // so a label containing "12m" yields "12m". An uppercase M does not
                            // match, and a label without such a run leaves the top line empty.
                            val code = "(\\d+m)".toRegex().find(label)?.value ?: ""
                            // Takes everything after the first "M " and strips the parentheses, so
                            // "x M (bonus)" gives "bonus". When "M " is absent, the default ""
                            // leaves suffix empty and the second Text below is skipped.
                            val suffix = label.substringAfter("M ", "").replace("(", "").replace(")", "")

                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                Text(
                                    text = code,
                                    fontSize = 6.sp,
                                    fontWeight = FontWeight.Black,
                                    lineHeight = 7.sp,
                                    maxLines = 1
                                )
                                if (suffix.isNotEmpty()) {
                                    Text(
                                        text = suffix,
                                        fontSize = 5.sp,
                                        lineHeight = 6.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = EmeraldAccent,
                        selectedLabelColor = ObsidianBg,
                        containerColor = ObsidianSurface,
                        labelColor = TextPrimary
                    )
                )
            }
        }

        // Segunda fila: las opciones restantes, con su índice real en la lista
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // drop(3) restarts indexing at 0, so realIdx adds the 3 back. Without it, the fourth
            // option would store index 0 and highlight the first chip instead. This row is empty
            // when the list has three or fewer options.
            monthOptions.drop(3).forEachIndexed { index, pair ->
                val label = pair.first
                val realIdx = index + 3
                FilterChip(
                    selected = selectedMonthsIndex.value == realIdx,
                    onClick = { selectedMonthsIndex.value = realIdx },
                    label = {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // Options in this row show their full label on up to three centred
                            // lines, instead of the code-and-suffix split used in the first row.
                            Text(
                                text = label,
                                fontSize = 5.5.sp,
                                lineHeight = 7.sp,
                                maxLines = 3,
                                textAlign = TextAlign.Center
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = EmeraldAccent,
                        selectedLabelColor = ObsidianBg,
                        containerColor = ObsidianSurface,
                        labelColor = TextPrimary
                    )
                )
            }
        }
    }

    Spacer(modifier = Modifier.height(14.dp))
    // This note is static text only; the section changes nothing beyond the two state values it
    // was given.
    Text(
        text = "Concede tiempo al bot ya importado. No declara un pago ni cambia sus pausas, horarios o ajustes. El inicio se gestiona desde la lista de bots.",
        color = TextSecondary,
        fontSize = 13.sp
    )
}
