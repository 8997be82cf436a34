/*
 * Loads a bundled JSON catalog and uses it to turn a flat config object into titled groups of
 * editable fields, plus icon paths for items and missions. The companion's get parses the asset
 * once and caches the instance. sections walks the catalog's sections in order and picks config
 * keys by prefix, label presence and the blocked pattern. It asks kindFor, which draws on choices
 * and ranges, how each value is edited. A key claimed by an earlier section is skipped by later
 * ones.
 */
package com.obdetro.lordsnotifier.data.catalog

import android.content.Context
import java.io.IOException
import java.text.Normalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class OperativaCatalog(private val root: JsonObject) {

    /**
     * labels, blocked_pattern and, later, sections are required: the !! throws at construction or
     * call time if they are absent.
     */
    private val labels = root["labels"]!!.jsonObject
    private val help = root["help"]?.jsonObject ?: JsonObject(emptyMap())
    private val blocked = Regex(root["blocked_pattern"]!!.jsonPrimitive.content)
    private val itemIcons = root["item_icons"]?.jsonObject ?: JsonObject(emptyMap())

    /** Icono de item (mapa item_id→ruta).
     *  Devuelve null si no hay asset conocido para ese id. */
    fun itemIcon(itemId: Int?): String? =
        itemId?.let { itemIcons[it.toString()]?.jsonPrimitive?.contentOrNull }

    /** Icono para una misión, por palabra clave sobre su descripción. */
    fun missionIcon(description: String?): String {
        // Accents are stripped and text lowercased, so "Botín" matches the "botin" rule.
        val text = (description ?: "").let {
            Normalizer.normalize(it, Normalizer.Form.NFD)
                .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "").lowercase()
        }
        // Order matters because the first match wins: "Ayuda a la fortaleza" hits the fortaleza
        // rule before the ayuda one.
        val rules = listOf(
            Regex("esencia") to "ui/A_icon_002.png",
            Regex("fortaleza|agrupacion") to "ui/Assemble_icon.png",
            Regex("caja misteriosa|botin|cofre") to "guildfest/UI_act3_a_005.png",
            Regex("ayuda|suministro") to "ui/q_04.png",
            Regex("monstruo|caz") to "icons/p02010.png",
            Regex("coliseo|heroe") to "ui/q_01.png",
            Regex("barco") to "ui/UI_market_icon_01.png",
            Regex("recolect|recurso") to "ui/t002.png",
            Regex("artefact|infierno") to "ui/t005.png",
            Regex("poder") to "ui/q_11.png",
            Regex("investig|tecnolog") to "ui/q_10.png",
            Regex("entren|soldado|tropa") to "icons/p10040.png",
            Regex("edific|constr") to "ui/UI_con_butt_ico_01.png",
            Regex("gemas") to "ui/UI_con_butt_ico_05.png",
            Regex("monedas") to "ui/UI_main_money_01.png",
            Regex("pacto|fusion") to "ui/UI_cct_icon_03.png",
            Regex("monstruito|fragmento") to "icons/p50001.png",
            Regex("velocidad|acelera|tiempo") to "ui/i00097.png",
        )
        // Used when no rule matches, including for a null description.
        return rules.firstOrNull { it.first.containsMatchIn(text) }?.second ?: "ui/q_03.png"
    }

    /**
     * Each entry is a two-element array [value, label], and the value keeps its JSON primitive
     * type. Returns null when the group or key is absent.
     */
    private fun choices(group: String, key: String): List<Choice>? {
        val g = root[group]?.jsonObject ?: return null
        val arr = g[key]?.jsonArray ?: return null
        return arr.map { pair ->
            val p = pair.jsonArray
            Choice(p[0].jsonPrimitive, p[1].jsonPrimitive.content)
        }
    }

    /**
     * Enums win regardless of the value's type. Chips apply only to array values. Unquoted
     * booleans become toggles. Quoted strings and non-integers (3.5 has no Long) give null, which
     * drops the field.
     */
    private fun kindFor(key: String, value: JsonElement): FieldKind? {
        choices("enums", key)?.let { return FieldKind.Select(it) }
        choices("chips", key)?.let { if (value is JsonArray) return FieldKind.Chips(it) }
        if (value !is JsonPrimitive) return null
        if (value.booleanOrNull != null && !value.isString) return FieldKind.Toggle
        if (value.isString || value.contentOrNull?.toLongOrNull() == null) return null
        // A missing range, or an entry that isn't a number, leaves that bound null.
        val range = root["ranges"]?.jsonObject?.get(key)?.jsonArray
        return FieldKind.Number(
            range?.get(0)?.jsonPrimitive?.contentOrNull?.toLongOrNull(),
            range?.get(1)?.jsonPrimitive?.contentOrNull?.toLongOrNull(),
        )
    }

    /** Secciones del catálogo poblada con las claves presentes en [config].
     *  Las secciones sin campos se omiten; las claves no mapeadas se ignoran. */
    fun sections(config: JsonObject): List<Section> {
        // Shared across sections, so a key matching several prefixes lands only in the first
        // section that builds a field for it.
        val used = LinkedHashSet<String>()
        val out = root["sections"]!!.jsonArray.map { sectionEl ->
            val s = sectionEl.jsonObject
            val prefixes = s["prefixes"]!!.jsonArray.map { it.jsonPrimitive.content }
            // Sorting first makes field selection deterministic.
            val keys = config.keys.sorted().filter { key ->
                key !in used && !blocked.containsMatchIn(key) && key in labels &&
                    prefixes.any { key.startsWith(it) || key == it }
            }
            val fields = keys.mapNotNull { key ->
                val kind = kindFor(key, config[key]!!) ?: return@mapNotNull null
                used.add(key)
                Field(key, labels[key]!!.jsonPrimitive.content,
                    help[key]?.jsonPrimitive?.contentOrNull, kind)
            }.sortedWith(compareBy<Field> {
                // false sorts before true, so toggles named *_enabled come first, then all fields
                // sort by label.
                it.kind !is FieldKind.Toggle || !it.key.endsWith("_enabled")
            }.thenBy { it.label })
            Section(
                s["title"]!!.jsonPrimitive.content,
                s["icon"]!!.jsonPrimitive.content,
                fields,
                s["asset"]?.jsonPrimitive?.contentOrNull,
            )
        }.filter { it.fields.isNotEmpty() }
        // Appended after the empty-section filter, so it always appears even with no fields.
        return out + Section("Mochila & Castillo", "🎒", emptyList(), "ui/t001.png")
    }

    companion object {
        @Volatile private var cached: OperativaCatalog? = null

        @Throws(IOException::class)
        fun get(context: Context): OperativaCatalog = cached ?: synchronized(this) {
            cached ?: OperativaCatalog(
                Json.parseToJsonElement(
                    context.assets.open("operativa.json").bufferedReader().use { it.readText() }
                ).jsonObject
            ).also { cached = it }
        }
    }
}

/**
 * Any non-array receiver, or any element that isn't a primitive, yields an empty list. Primitives
 * that aren't ints are dropped.
 */
fun JsonElement.asIntList(): List<Int> = runCatching {
    jsonArray.mapNotNull { it.jsonPrimitive.intOrNull }
}.getOrDefault(emptyList())
