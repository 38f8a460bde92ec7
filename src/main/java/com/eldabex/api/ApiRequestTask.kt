package com.eldabex.api

import kotlinx.coroutines.withContext

internal class ApiRequestTask(
  private val context: PoolContext<*>,
  private val callback: (Any, Any?) -> Unit,
  private val apiRequest: ApiRequest
) {
  suspend fun invokeSuspend() {
    // the request runs on the network pool, the callback on the caller's context
    val result = withContext(Pool.NET) {
      ApiRequestCall(context, apiRequest).invokeSuspend()
    }
    // A null result only comes back when the context was no longer alive, so the callback is
    // skipped.
    if (result != null) {
      // Callback exceptions are caught here so they do not propagate out of invokeSuspend.
      try {
        callback(result, context.get())
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }
}
