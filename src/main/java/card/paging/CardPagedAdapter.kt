/*
 * Shows paged items as cards, with one RecyclerView view type for each card class. It can append a
 * load-more row after the data, which binds the current load status and offers actionRetry.
 * Setting loadMoreStatus decides whether that row exists and tells the list that it was inserted,
 * removed or changed, so itemCount and the view types stay in step.
 */
package card.paging

import org.jetbrains.anko.debug

import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import card.paging.CardLoader.NetworkState
import com.eldabex.card.Card
import com.eldabex.card.LoadMoreCard
import org.jetbrains.anko.AnkoLogger
import kotlin.reflect.KClass

/**
 * Card adapter
 */
open class CardPagedAdapter<T>(
    private val factory: CardFactory<T>,
    diffCallback: DiffUtil.ItemCallback<T>,
    private val holder: KeyValueStore<T>?
) : PagedListAdapter<T, RecyclerView.ViewHolder>(diffCallback), AnkoLogger {

    /**
     * Must be set before the load-more row can appear, since createLoadMoreView passes it on
     * unchecked.
     */
    var actionRetry: (() -> Unit)? = null

    /**
     * Example: with actionRetry set and status RUNNING, 0 items give no row and 5 items give a row
     * at position 5; SUCCESS hides the row.
     */
    private val hasLoadMoreView: Boolean
        get() = actionRetry != null
                && this@CardPagedAdapter.loadMoreStatus != NetworkState.SUCCESS_STATE
                && !(this@CardPagedAdapter.loadMoreStatus == NetworkState.RUNNING_STATE && super.getItemCount() == 0)

    fun createLoadMoreView(parent: ViewGroup): LoadMoreCard {
        return LoadMoreCard(parent, actionRetry!!)
    }

    val clazzList = mutableListOf<KClass<*>>()

    /**
     * Types are -1 for the trailing load-more row, -2 for an item not yet loaded, and otherwise
     * the item's index in clazzList.
     */
    override fun getItemViewType(position: Int): Int {
        if (hasLoadMoreView && position == itemCount - 1) {
            return -1
        }
        val item = getItem(position)
        return if (item == null) {
            -2
        } else {
            cardType(item, position)
        }
    }

    override fun getItemCount(): Int = super.getItemCount() + if (hasLoadMoreView) 1 else 0

    /**
     * Compares whether the row exists before and after the change. For example, with 20 items,
     * RUNNING to SUCCESS removes the row at 20, while RUNNING to FAILED keeps it and only rebinds
     * it.
     */
    var loadMoreStatus: NetworkState? = null
        set(status) {
            val before = field
            val hasLoadMore = hasLoadMoreView
            field = status
            val hasLoadMoreNow = hasLoadMoreView
            if (hasLoadMore != hasLoadMoreNow) {
                if (hasLoadMore) {
                    notifyItemRemoved(super.getItemCount())
                } else {
                    notifyItemInserted(super.getItemCount())
                }
            } else if (hasLoadMoreNow && before != status) {
                notifyItemChanged(itemCount - 1)
            }
        }

    /**
     * Indices follow first appearance, so the first card class seen gets 0 and the next new one
     * gets 1; the list only grows.
     */
    private fun cardType(item: T, position: Int): Int {
        val clazz = factory.cardClass(item)
        val index = clazzList.indexOf(clazz)
        this.debug("card type found! $index")
        if (index >= 0) {
            return index
        }
        clazzList.add(clazz)
        return clazzList.size - 1
    }

    private fun createCard(parent: ViewGroup, viewType: Int): Card<T> {
        @Suppress("UNCHECKED_CAST")
        val clazz = clazzList[viewType] as KClass<Card<T>>
        return factory.card(clazz, parent, holder)
    }

    class CardViewHolder<T>(val card: Card<T>) : RecyclerView.ViewHolder(card.containerView)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        /**
         * The load-more row is bound with its status, and null is treated as success.
         */
        when (getItemViewType(position)) {
            -2 -> this.debug("model is null")
            -1 -> (holder as CardViewHolder<Any?>)
                .card.bind(holder.itemView, loadMoreStatus ?: NetworkState.SUCCESS_STATE, position)
            else -> (holder as CardViewHolder<T>)
                .card.bind(holder.itemView, getItem(position)!!, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            -1 -> return CardViewHolder(createLoadMoreView(parent))
            else -> return CardViewHolder(createCard(parent, viewType))
        }
    }

    companion object {
        const val VIEW_TYPE_LOAD_MORE = -1
        const val VIEW_TYPE_PLACEHOLDER = -2
    }
}
