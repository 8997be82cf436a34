/*
 * Declares the Retrofit endpoints the app calls on its backend, grouped as session, catalog and
 * home, daily operations, import and mobile login. Every method is a suspend function returning
 * Response<JsonObject>, so non-2xx replies do not throw; callers check the status and read the
 * body themselves. Per-account calls carry the account id as the account_id query parameter.
 * Login, provisioning and registration calls carry their data only in the body.
 */
package com.obdetro.lordsnotifier.data.api

import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The backend control API used by the Android app.
 *
 * Request bodies and responses are raw [JsonObject]s; callers build and parse
 * them structurally.
 */
interface LordsApiService {

    // --- session --------------------------------------------------------
    @GET("api/admin/session")
    suspend fun session(): Response<JsonObject>

    @POST("api/service/login")
    suspend fun login(@Body body: JsonObject): Response<JsonObject>

    @POST("api/service/login/mfa")
    suspend fun loginMfa(@Body body: JsonObject): Response<JsonObject>

    /**
     * Defaults to an empty JSON object, so a {} body is still posted when the caller passes none.
     */
    @POST("api/service/logout")
    suspend fun logout(@Body body: JsonObject = JsonObject(emptyMap())): Response<JsonObject>

    // --- catalog + home --------------------------------------------------
    @GET("api/config")
    suspend fun config(@Query("account_id") iggId: String): Response<JsonObject>

    /** Both query parameters are optional and left out when null. */
    @GET("api/home")
    suspend fun home(
        @Query("fresh") fresh: Int? = null,
        @Query("client_id") clientId: String? = null,
    ): Response<JsonObject>

    /**
     * Unlike the account-scoped calls below, this takes no account_id query; any target data
     * travels in the body.
     */
    @POST("api/admin/provision")
    suspend fun adminProvision(@Body body: JsonObject): Response<JsonObject>

    /**
     * With every default left in place this sends search= (empty), offset=0, order=recent and
     * fresh=1. These parameters are non-null, so unlike home every one of them is always included.
     */
    @GET("api/service/clients")
    suspend fun getClients(
        @Query("search") search: String = "",
        @Query("offset") offset: Int = 0,
        @Query("order") order: String = "recent",
        @Query("fresh") fresh: Int = 1,
    ): Response<JsonObject>

    @POST("api/admin/create-client")
    suspend fun adminCreateClient(@Body body: JsonObject): Response<JsonObject>

    // --- daily ops -------------------------------------------------------
    @POST("api/operativa/arena")
    suspend fun arenaChallenge(
        @Query("account_id") iggId: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /**
     * This GET reads familiars; saveFamiliars posts to the same path with the same account_id to
     * write them.
     */
    @GET("api/operativa/familiars")
    suspend fun familiars(@Query("account_id") iggId: String): Response<JsonObject>

    @POST("api/operativa/familiars")
    suspend fun saveFamiliars(
        @Query("account_id") iggId: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /**
     * This path sits directly under api/, not api/operativa, yet it is still scoped by account_id.
     */
    @GET("api/darknest-recommendations")
    suspend fun darknestRecommendations(@Query("account_id") iggId: String): Response<JsonObject>

    @GET("api/guildfest-inventory")
    suspend fun guildfestInventory(@Query("account_id") iggId: String): Response<JsonObject>

    @GET("api/operativa/leader")
    suspend fun leader(@Query("account_id") iggId: String): Response<JsonObject>

    /**
     * Revive posts to its own leader-revive path rather than to the leader GET path.
     */
    @POST("api/operativa/leader-revive")
    suspend fun reviveLeader(
        @Query("account_id") iggId: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    @GET("api/bank")
    suspend fun bank(@Query("account_id") iggId: String): Response<JsonObject>

    @GET("api/operativa")
    suspend fun operativa(@Query("account_id") iggId: String): Response<JsonObject>

    /**
     * The changes object is the whole body; the target account comes only from the query.
     */
    @POST("api/operativa/config")
    suspend fun saveConfig(
        @Query("account_id") iggId: String,
        @Body changes: JsonObject,
    ): Response<JsonObject>

    /**
     * Like stop and resume, this defaults to an empty JSON body, so a caller can pass just the
     * account id.
     */
    @POST("api/instance/start")
    suspend fun start(
        @Query("account_id") iggId: String,
        @Body body: JsonObject = JsonObject(emptyMap()),
    ): Response<JsonObject>

    @POST("api/instance/stop")
    suspend fun stop(
        @Query("account_id") iggId: String,
        @Body body: JsonObject = JsonObject(emptyMap()),
    ): Response<JsonObject>

    /**
     * Unlike start and stop, this path is api/resume, outside api/instance.
     */
    @POST("api/resume")
    suspend fun resume(
        @Query("account_id") iggId: String,
        @Body body: JsonObject = JsonObject(emptyMap()),
    ): Response<JsonObject>

    // --- import -----------------------------------------------------------
    @POST("api/account/import")
    suspend fun importFile(@Body body: JsonObject): Response<JsonObject>

    /** Poll the status of an import request by its id. */
    @GET("api/account/import/status")
    suspend fun importStatus(@Query("request_id") requestId: String): Response<JsonObject>

    // --- mobile login -----------------------------------------------------
    /** Slow call: [SlowCalls] raises its read timeout. */
    @POST("api/mobile-login/start")
    suspend fun mobileStart(@Body body: JsonObject): Response<JsonObject>

    /** Slow call: [SlowCalls] raises its read timeout. */
    @POST("api/mobile-login/finish")
    suspend fun mobileFinish(@Body body: JsonObject): Response<JsonObject>

    /**
     * Registration posts under api/service, like login and logout, and takes all its data from the
     * caller-built body.
     */
    @POST("api/service/register")
    suspend fun register(@Body body: JsonObject): Response<JsonObject>
}
