/*
 * Loads cards page by page, forward only, using each result's nextUrl as the key of the following
 * page. Subclasses fetch the pages and turn a successful result into items. This class posts
 * progress to networkState for every load and to initialLoad for the first load only. It also
 * keeps the last failed load so that retryAllFailed can replay it.
 */
package card.paging

import org.jetbrains.anko.debug

import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import com.eldabex.api.ApiResult
import com.eldabex.api.Pool
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import androidx.lifecycle.MutableLiveData

abstract class CardLoader<T> : PageKeyedDataSource<String, T>(), AnkoLogger {

    val networkState = MutableLiveData<NetworkState>()
    val initialLoad = MutableLiveData<NetworkState>()

    /**
     * Null when there is nothing to replay.
     */
    private var retry: (() -> Any)? = null

    /**
     * Left empty, so no page is ever fetched before the first one.
     */
    override fun loadBefore(
        params: LoadParams<String>,
        callback: LoadCallback<String, T>
    ) {
    }

    abstract fun loadInitialPage(params: LoadInitialParams<String>): ApiResult
    abstract fun loadOtherPage(key: String): ApiResult
    abstract fun onResult(key: String?, result: ApiResult): List<T>

    override fun loadAfter(
        params: LoadParams<String>,
        callback: LoadCallback<String, T>
    ) {
        networkState.postValue(NetworkState.RUNNING_STATE)
        val nextKey = params.key
        val result = loadOtherPage(nextKey)

        if (!result.ok) {
            networkState.postValue(onError(result))
        } else {
            val items = onResult(nextKey, result)
            networkState.postValue(NetworkState.SUCCESS_STATE)
            callback.onResult(items, result.nextUrl)
        }

        // The stored closure re-enters loadAfter with the same key, so a retry asks for the same
        // page again.
        retry = if (networkState.value?.status == LoadStatus.FAILED) {
            { loadAfter(params, callback) }
        } else {
            null
        }
    }

    override fun loadInitial(
        params: LoadInitialParams<String>,
        callback: LoadInitialCallback<String, T>
    ) {

        // first load
        // set status running at first
        networkState.postValue(NetworkState.RUNNING_STATE)
        initialLoad.postValue(NetworkState.RUNNING_STATE)

        val result = loadInitialPage(params)

        if (!result.ok) {
            val error = onError(result)
            networkState.postValue(error)
            initialLoad.postValue(error)
        } else {
            // The key null marks the first page for onResult; null is also passed below as the
            // previous-page key.
            val items = onResult(null, result)
            callback.onResult(items, null, result.nextUrl)
            networkState.postValue(NetworkState.SUCCESS_STATE)
            initialLoad.postValue(NetworkState.SUCCESS_STATE)
        }

        retry = if (networkState.value?.status == LoadStatus.FAILED) {
            { loadInitial(params, callback) }
        } else {
            null
        }
    }

    fun onError(error: ApiResult): NetworkState {
        this.debug("card load failed, $error")
        return NetworkState(
            LoadStatus.FAILED,
            error.error?.desc ?: "暂时无法访问"
        )
    }

    /**
     * Clears retry before launching, so a second call cannot replay the same closure; the replay
     * runs on Pool.NET through GlobalScope.
     */
    fun retryAllFailed() {
        val prevRetry = retry
        retry = null
        if (prevRetry != null) {
            GlobalScope.launch(Pool.NET) { prevRetry() }
        }
    }

    abstract class SourceFactory<T> : DataSource.Factory<String, T>() {
        val sourceLiveData = MutableLiveData<CardLoader<T>>()
    }

    enum class LoadStatus {
        RUNNING, SUCCESS, FAILED
    }

    data class NetworkState(
        val status: LoadStatus?,
        val msg: String? = null
    ) {

        companion object {
            val SUCCESS_STATE = NetworkState(LoadStatus.SUCCESS)
            val RUNNING_STATE = NetworkState(LoadStatus.RUNNING)
        }
    }
}
