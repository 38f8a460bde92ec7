// Stand-in for the paging-runtime-ktx and paging-common-ktx pieces that the app calls (the ktx
// artifacts are not served), over paging-runtime's LivePagedListBuilder.
package androidx.paging

import androidx.lifecycle.LiveData

/**
 * Takes only pageSize; the ktx Config also takes prefetch, placeholder and load-size arguments.
 */
fun Config(pageSize: Int): PagedList.Config = PagedList.Config.Builder().setPageSize(pageSize).build()

fun <Key, Value> DataSource.Factory<Key, Value>.toLiveData(pageSize: Int): LiveData<PagedList<Value>> =
    LivePagedListBuilder(this, pageSize).build()

fun <Key, Value> DataSource.Factory<Key, Value>.toLiveData(config: PagedList.Config): LiveData<PagedList<Value>> =
    LivePagedListBuilder(this, config).build()
