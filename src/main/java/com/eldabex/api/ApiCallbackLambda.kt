/*
 * Runs one API request as a hand-built, two-step suspend lambda. invoke makes a fresh copy through
 * create and starts it at label 0. That step launches an ApiRequestLambda on Pool.NET with the
 * copy as its continuation and as its outer. When the inner block returns, or later resumes the
 * copy, label 1 takes the ApiResult. If that result is not null, label 1 passes it, together with
 * the pool context's current value, to the callback. The inner lambda reaches the request and pool
 * context only through outer, so both steps work on the same instances.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.eldabex.api

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Arity 2 matches the (scope, continuation) pair of Function2, which invoke receives.
 */
class ApiCallbackLambda(
    val poolContext: PoolContext<*>,
    val callback: (Any, Any?) -> Any?,
    completion: Continuation<Any?>?,
    val request: ApiRequest,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    var suspendedScope: Any? = null
    /**
     * The step of the state machine. It is set to 1 before the request starts, so every resume
     * lands in the result branch.
     */
    var label: Int = 0
    /**
     * Set by create to the scope the lambda was invoked with.
     */
    var savedScope: CoroutineScope? = null

    /**
     * Label 0 is the first entry and label 1 the resume with a result; any other label means
     * resume arrived before invoke.
     */
    public override fun invokeSuspend(empty: Result<Any?>): Any? = when (label) {
        0 -> {
            // Rethrows a failure the coroutine was started with, before any request is made.
            empty.getOrThrow()
            // This must come before the inner block starts, because that block may hand its result
            // back at once or resume this continuation later, and both paths must reach label 1.
            label = 1
            // The request runs on Pool.NET, and this resumes at label 1 with its result.
            @Suppress("UNCHECKED_CAST")
            val block = ApiRequestLambda(this, null) as suspend CoroutineScope.() -> ApiResult?
            @Suppress("UNCHECKED_CAST")
            val result = suspend { withContext(Pool.NET, block) }
                .startCoroutineUninterceptedOrReturn(this as Continuation<ApiResult?>)
            // When the block finishes without suspending, its value is fed straight back through
            // label 1. Otherwise COROUTINE_SUSPENDED is returned up the stack, and invokeSuspend
            // runs again on resume.
            if (result === COROUTINE_SUSPENDED) result else invokeSuspend(Result.success(result))
        }
        1 -> {
            val scope = suspendedScope as CoroutineScope?
            val result = empty.getOrThrow()
            // A null result skips the callback, and the coroutine still finishes with Unit.
            if (result != null) {
                try {
                    // poolContext.get() is read when the result arrives, not when the request was
                    // launched.
                    callback(result, poolContext.get())
                } catch (t: Exception) {
                    // Only Exception is caught and printed, so a throwing callback still ends the
                    // coroutine with Unit; an Error escapes.
                    t.printStackTrace()
                }
            }
            Unit
        }
        else -> error("call to 'resume' before 'invoke' with coroutine")
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // The copy shares the pool context, callback and request but starts from label 0, so
        // invoke never reuses this instance's state.
        val lambda = ApiCallbackLambda(poolContext, callback, completion as Continuation<Any?>, request)
        lambda.savedScope = value as CoroutineScope?
        return lambda
    }

    /**
     * Each invoke builds a fresh instance and starts it at label 0.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as ApiCallbackLambda).invokeSuspend(Result.success(Unit))
}
