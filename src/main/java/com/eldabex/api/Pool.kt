/*
 * Runs blocks off the main thread and hands their results back on the main thread, but only while
 * a given page object still counts as alive. ioAlso and netAlso wrap that object in a PoolContext
 * and launch in GlobalScope on UI. They switch to IO or NET for the block, then run the callback
 * on UI with its exceptions printed. net only fires a block on NET.
 */
package com.eldabex.api

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.withContext

object Pool {
    val NET: CoroutineDispatcher = Dispatchers.IO//网络线程池
    /**
     * One thread, so io blocks run one after another in the order they were queued.
     */
    val IO: ExecutorCoroutineDispatcher = newFixedThreadPoolContext(1, "io")//io线程池
    val UI: MainCoroutineDispatcher = Dispatchers.Main//ui线程（主线程）

    //io任务结果返回 当前页面存活时回调
    inline fun <T, C : Any> ioAlso(context: C?, crossinline block: () -> T, crossinline callback: (result: T, context: C?) -> Unit) {
        val poolContext = PoolContext(context)
        GlobalScope.launch(UI) {
            val result =
                withContext(IO) {if (poolContext.alive) {
                    val value = block()
                    if (poolContext.alive) {
                     value
                    } else null
                } else null}
            // A null result means the work was skipped; a block that itself returns null also gets
            // no callback.
            result?.run {
                try {
                    callback(this, poolContext.get())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }

    //api请求 在GlobalScope中执行，与生命周期无关
    inline fun <T> net(crossinline block: () -> T): Job = GlobalScope.launch(NET) {
        // Unlike netAlso, no liveness check or callback here; the returned Job is the only handle.
        block()
    }

    //api请求结果返回 当前页面存活时回调
    inline fun <T, C : Any> netAlso(context: C?, crossinline block: () -> T, crossinline callback: (result: T, context: C?) -> Unit) {
        val poolContext = PoolContext(context)
        GlobalScope.launch(UI) {
            val result =
                withContext(NET) {if (poolContext.alive) {
                    val value = block()
                    if (poolContext.alive) {
                        value
                    } else null
                } else null}

            result?.run {
                try {
                    callback(this, poolContext.get())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }
}
