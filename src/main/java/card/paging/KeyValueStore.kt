/*
 * Stores and looks up items by string key; a lookup may miss.
 */
package card.paging

interface KeyValueStore<T> {
    fun loadItem(key: String): T?
    fun saveItem(key: String, item: T)
}
