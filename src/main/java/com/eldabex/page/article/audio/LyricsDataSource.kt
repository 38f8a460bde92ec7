/*
 * Serves an in-memory list of lyrics lines to the Paging library with no I/O. Both loads slice the
 * same list, and Factory hands out a new source each time Paging invalidates the old one.
 */
package com.eldabex.page.article.audio

import androidx.paging.DataSource
import androidx.paging.PositionalDataSource
import com.eldabex.model.Lyrics
import kotlin.math.min

/** The lines of an article's lyrics, paged from the list that holds them all. */
class LyricsDataSource(private val items: List<Lyrics.Item>) : PositionalDataSource<Lyrics.Item>() {
    override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<Lyrics.Item>) {
        // Paging's helpers keep start and start + size within items.size, so subList cannot
        // overflow. The total is reported so that placeholders can be counted.
        val start = computeInitialLoadPosition(params, items.size)
        val size = computeInitialLoadSize(params, start, items.size)
        callback.onResult(items.subList(start, start + size), start, items.size)
    }

    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<Lyrics.Item>) {
        // min caps the end of the slice. For example, with 25 items, start 20 and loadSize 10,
        // this returns subList(20, 25).
        callback.onResult(items.subList(params.startPosition, min(items.size, params.startPosition + params.loadSize)))
    }

    class Factory(private val items: List<Lyrics.Item>) : DataSource.Factory<Int, Lyrics.Item>() {
        override fun create(): DataSource<Int, Lyrics.Item> = LyricsDataSource(items)
    }
}
