package com.obdetro.lordsnotifier.ui.dashboard

import com.obdetro.lordsnotifier.data.api.LordsApiService
import com.obdetro.lordsnotifier.data.model.Bot
import com.obdetro.lordsnotifier.data.repository.AuthRepository
import com.obdetro.lordsnotifier.data.repository.BotRepository
import com.obdetro.lordsnotifier.data.repository.Op
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import java.lang.reflect.Proxy

// Under Robolectric: coroutines look up android.os.Build (Main dispatcher, stack-trace recovery) and
// doing that outside the sandbox breaks every later Robolectric test in the JVM.
@RunWith(RobolectricTestRunner::class)
class BotListLoaderTest {
    @Test
    fun oneReadPerScopeAndOnlyTheLatestScopeDelivers() = runBlocking {
        val reads = mutableListOf<Pair<String, CompletableDeferred<Op<List<Bot>>>>>()
        // A read that still answers once cancelled, so only the generation check can drop it.
        val loader = BotListLoader(this) { fresh, id ->
            val answer = CompletableDeferred<Op<List<Bot>>>()
            reads += "$fresh/$id" to answer
            try { answer.await() } catch (e: CancellationException) { Op.Fail("late $id") }
        }
        val got = mutableListOf<Pair<Int, Op<List<Bot>>>>()
        val onResult = { gen: Int, op: Op<List<Bot>> -> got += gen to op; Unit }
        suspend fun settle() = repeat(3) { yield() }

        assertTrue(loader.load(false, null, onResult))
        settle()
        assertFalse(loader.load(true, null, onResult)) // same scope still reading: dropped
        assertTrue(loader.loading)
        assertTrue(loader.load(true, "7", onResult)) // another client: supersedes the read
        settle()
        assertEquals(listOf("false/null", "true/7"), reads.map { it.first })
        assertEquals(emptyList<Any>(), got) // the cancelled read's answer was dropped

        reads[1].second.complete(Op.Fail("x"))
        settle()
        assertEquals(listOf(2 to Op.Fail("x")), got)
        assertEquals("7", loader.scopeId)
        assertFalse(loader.isCurrent(1, null))
        assertFalse(loader.loading)

        assertTrue(loader.load(false, "7", onResult)) // finished: the same scope reads again
        settle()
        reads[2].second.complete(Op.Ok(emptyList()))
        settle()
        assertEquals(listOf(2 to Op.Fail("x"), 3 to Op.Ok(emptyList<Bot>())), got)
    }

    @Test
    fun anAnswerThatComesBeforeTheLoadReturnsLeavesNoSpinner() {
        // home answers without suspending, as a fast panel's reply can.
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LordsApiService::class.java)) { _, method, _ ->
            check(method.name == "home") { method.name }
            Response.success(JsonObject(mapOf("bots" to JsonArray(emptyList()))))
        } as LordsApiService
        val state = DashboardViewModel(BotRepository(api), AuthRepository(api)).uiState.value
        assertTrue(state.loaded)
        assertFalse(state.isLoading)
    }
}
