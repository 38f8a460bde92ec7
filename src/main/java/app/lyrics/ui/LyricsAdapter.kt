/*
 * Pages lyric items into cards built by LyricsCardFactory, with DiffUtil matching each item by its
 * start.
 */
package app.lyrics.ui

import androidx.recyclerview.widget.DiffUtil
import card.paging.CardPagedAdapter
import card.paging.KeyValueStore
import com.eldabex.model.Lyrics

class LyricsAdapter(factory: LyricsCardFactory, keyValueStore: KeyValueStore<Lyrics.Item>?) : CardPagedAdapter<Lyrics.Item>(factory, diffCallback, keyValueStore) {
    companion object {
        val diffCallback = object : DiffUtil.ItemCallback<Lyrics.Item>() {
            // Both checks compare only start, so an item whose text changes but keeps its start
            // counts as unchanged and is not rebound.
            override fun areItemsTheSame(oldItem: Lyrics.Item, newItem: Lyrics.Item): Boolean = oldItem.start == newItem.start

            override fun areContentsTheSame(oldItem: Lyrics.Item, newItem: Lyrics.Item): Boolean = oldItem.start == newItem.start
        }
    }
}
