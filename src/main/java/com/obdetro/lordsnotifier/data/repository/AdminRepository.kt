/*
 * Wraps the admin endpoints of the API service so that each public method returns an Op holding
 * ClientPage, ClientItem or ProvisionResponse values. Each method passes call a request lambda
 * plus a mapper for the JSON reply. Client listing goes through clientPage, which rejects pages
 * whose counts disagree. Provisioning sends either a preview or an applied request, and the reply
 * must echo the identifiers sent.
 */
package com.obdetro.lordsnotifier.data.repository

import com.obdetro.lordsnotifier.data.api.LordsApiService
import com.obdetro.lordsnotifier.data.api.NetworkClient
import com.obdetro.lordsnotifier.data.model.bool
import com.obdetro.lordsnotifier.data.model.int_
import com.obdetro.lordsnotifier.data.model.long_
import com.obdetro.lordsnotifier.data.model.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Admin panel operations: client listing, client creation and provisioning. */
class AdminRepository(internal val api: LordsApiService = NetworkClient.api) {

    suspend fun getClientPage(
        search: String = "",
        offset: Int = 0,
        order: String = "recent"
    ): Op<ClientPage> {
        // E-mail searches drop invisible format characters (e.g. zero-width) before trimming
        val normalized = if (search.contains('@')) search.filterNot { Character.getType(it) == Character.FORMAT.toInt() }.trim()
        else search.trim()
        // A null page from clientPage becomes Op.Fail with a retry message, so Op.Ok always holds
        // a non-null page.
        return call(
            { api.getClients(normalized, offset.coerceAtLeast(0), order) },
            ::clientPage
        ).let { result ->
            when (result) {
                is Op.Ok -> result.value?.let { Op.Ok(it) }
                    ?: Op.Fail("El panel no confirmó la lista de clientes. Pulsa Actualizar para reintentar.")
                is Op.Fail -> result
            }
        }
    }

    internal fun clientPage(b: JsonObject): ClientPage? {
        val rows = b["clients"] as? JsonArray ?: return null
        val total = b.int_("total")?.takeIf { it >= 0 } ?: return null
        val offset = b.int_("offset")?.takeIf { it >= 0 } ?: return null
        val pageSize = b.int_("page_size")?.takeIf { it > 0 } ?: return null
        // For example, total 45, offset 40 and page_size 20 allow at most 5 rows, and offset 60
        // allows 0.
        val expectedRows = minOf(pageSize, (total - offset).coerceAtLeast(0))
        // An empty page whose offset is still before the total counts as inconsistent.
        if (rows.size > expectedRows || (rows.isEmpty() && offset < total)) return null
        return ClientPage(rows.map { row ->
            val o = row as? JsonObject ?: return null
            val id = o.long_("id")?.takeIf { it > 0 } ?: return null
            ClientItem(id, o.str("name") ?: "Cliente #$id", o.str("username"),
                o.str("email"), o.str("phone"), o.int_("managed_accounts") ?: 0)
        }, total, offset, pageSize)
    }

    /**
     * Fetches only the first page, with no search, offset 0 and order "recent".
     */
    suspend fun getClients(): Op<List<ClientItem>> = when (val page = getClientPage()) {
        is Op.Ok -> Op.Ok(page.value.clients)
        is Op.Fail -> page
    }

    suspend fun createClient(name: String, email: String, phone: String, password: String): Op<JsonObject> =
        call({
            // Name, email and phone are trimmed and the email is lowercased, while the password is
            // sent exactly as typed.
            api.adminCreateClient(JsonObject(mapOf(
                "name" to JsonPrimitive(name.trim()), "email" to JsonPrimitive(email.trim().lowercase()),
                "phone" to JsonPrimitive(phone.trim()), "password" to JsonPrimitive(password))))
        }) { it }

    suspend fun provision(
        iggId: String,
        clientId: Long,
        months: Int?,
        requestId: String,
        permanent: Boolean = false,
        preview: Boolean = true,
        expectedExpirationDate: String? = null
    ): Op<ProvisionResponse> =
        call({
            // requestId must be 32 lowercase hex characters, or require throws before the request
            // is sent.
            require(requestId.matches(Regex("[a-f0-9]{32}")))
            api.adminProvision(JsonObject(buildMap {
            put("igg_id", JsonPrimitive(iggId.trim()))
            put("client_id", JsonPrimitive(clientId))
            put("auto_start", JsonPrimitive(false)); put("permanent", JsonPrimitive(permanent))
            put("preview", JsonPrimitive(preview)); put("request_id", JsonPrimitive(requestId))
            // An applied request always carries expected_expiration_date, sent as JSON null when
            // none is given.
            if (!preview) put("expected_expiration_date", expectedExpirationDate?.let { JsonPrimitive(it) } ?: JsonNull)
            // months is left out for permanent provisioning.
            if (months != null && !permanent) put("months", JsonPrimitive(months))
        })) }) { b ->
            if (b.bool("ok") != true || b.str("igg_id") != iggId.trim()
                || b.long_("client_id") != clientId || b.str("request_id") != requestId
                || b.bool("applied") == null || (!preview && b.bool("applied") != true))
                // The reply must report ok, echo the trimmed igg id, client id and request id, and
                // include applied, which must be true for a non-preview request.
                error("El panel no confirmó la operación revisada.")
            ProvisionResponse(true, iggId.trim(), clientId, b.int_("days") ?: 0, b.str("date_to"),
                b.str("message") ?: "Resultado confirmado por el panel.",
                b.str("current_expiration_date"), b.bool("applied") == true,
                requestId, b.str("client_name") ?: "Cliente #$clientId")
        }
}
