/*
 * Checks ApiRequest against a test server that, before each test, answers /v2/echo with ok, with
 * AccountManager.instance replaced by a new manager on the Robolectric application. The tests
 * cover a path with no route reported as a failed result of type network_error, where the account
 * token and params go for GET, anonymous and POST requests, and ApiCallbackLambda launched as a
 * coroutine on Pool.UI handing each parsed result to its callback.
 */
package com.eldabex.api

import android.app.Application
import app.account2.AccountManager
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiRequestTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
        // Replaced before any request is made, so every request in the test uses a manager built
        // on this test's application.
        AccountManager.instance = AccountManager(RuntimeEnvironment.getApplication())
        server.route("/v2/echo") { server.ok() }
    }

    @After
    fun stop() = server.stop()

    @Test
    fun nonSuccessStatusIsNetworkError() {
        val result = ApiRequest("/v2/no.such.path").fetch<ApiResult>()
        assertFalse(result.ok)
        assertEquals("network_error", result.error?.type)
    }

    @Test
    fun tokenRidesInTheQueryUnlessAnonymousAndPostSendsAForm() {
        AccountManager.instance.updateAccountInfo(token = "t1")
        assertTrue(ApiRequest("/v2/echo", mapOf("a" to "1")).fetch<ApiResult>().ok)
        ApiRequest.Builder("/v2/echo").apply { isAnonymous = true }.build().fetch<ApiResult>()
        ApiRequest.Builder("/v2/echo").apply { method = Method.POST; params = mapOf("b" to "2") }.build().fetch<ApiResult>()
        // fetch returns only once the call is answered, so the three recorded calls are in the
        // order issued: plain GET, anonymous, then POST.
        val (get, anonymous, post) = server.callsTo("/v2/echo")
        assertEquals("t1", get.params["token"])
        assertEquals("1", get.params["a"])
        assertNull(anonymous.params["token"])
        assertEquals("t1", post.params["token"])
        assertEquals("2", post.params["b"])
        assertEquals("POST", post.method)
    }

    @Test
    fun theRequestCoroutineHandsEachMethodsParsedAnswerToItsCallback() {
        val answers = mutableListOf<Any>()
        listOf(Method.GET, Method.POST).forEach { verb ->
            val request = ApiRequest.Builder("/v2/echo").apply { method = verb }.build()
            @Suppress("UNCHECKED_CAST")
            val block = ApiCallbackLambda(PoolContext(RuntimeEnvironment.getApplication()), { result, _ -> answers += result }, null, request)
                as suspend CoroutineScope.() -> Unit
            GlobalScope.launch(Pool.UI, block = block)
        }
        awaitMain { answers.size == 2 }
        assertTrue(answers.all { (it as ApiResult).ok })
        // Sorted because the two coroutines may reach the server in either order.
        assertEquals(listOf("GET", "POST"), server.callsTo("/v2/echo").map { it.method }.sorted())
    }
}
