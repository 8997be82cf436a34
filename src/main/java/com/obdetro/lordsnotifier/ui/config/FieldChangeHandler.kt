package com.obdetro.lordsnotifier.ui.config

import com.obdetro.lordsnotifier.data.catalog.Field
import kotlinx.serialization.json.JsonElement

/**
 * Forwards an edited value of [field] to the view model.
 */
internal class FieldChangeHandler(
    val viewModel: BotConfigViewModel,
    val field: Field,
) : (JsonElement) -> Unit {
    /**
     * Every edit is reported under field.key, fixed when the handler is built.
     */
    override fun invoke(it: JsonElement) =
        viewModel.change(field.key, it)
}
