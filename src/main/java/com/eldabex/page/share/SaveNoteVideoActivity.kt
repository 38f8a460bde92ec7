/*
 * Handles sharing a note as a video by asking the server to create it, then polling the server
 * until it is ready. shouldFinish sends the create request on the Pool.NET dispatcher and handles
 * the reply on Pool.UI. A "generating" status hands off to waiting, which posts a VideoPollTask
 * after a delay. Each task fetches the status again and either schedules the next poll, downloads
 * the file or fails. Both the download and the failure path close the activity.
 */
package com.eldabex.page.share

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.net.DownloadHelper
import app.share.ui.ShareActivity
import com.eldabex.action.ShareTarget
import com.eldabex.api.ApiRequest
import com.eldabex.api.fetch
import com.eldabex.api.NoteVideoResponse
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 处理笔记视频的分享
 */
class SaveNoteVideoActivity : ShareActivity() {

    override fun shouldFinish(shareTarget: ShareTarget): Boolean {
        // Without storage permission, no request is sent and the method just returns false.
        if (hasStoragePermission()) {
            // This path requires shareTarget.noteId to be set, because !! throws if it is null.
            val noteId = shareTarget.noteId!!

            val request = ApiRequest("/v2/note.video.create")
                .param("note_id", noteId)

            val poolContext =
                PoolContext(this)
            GlobalScope.launch(Pool.UI) {

                val result = withContext(Pool.NET) {
                    // The fetch is skipped if the activity is already gone. A reply that arrives
                    // after the activity dies is dropped. In both cases result is null and nothing
                    // further happens.
                    if (poolContext.alive) {
                        val response = request.fetch<NoteVideoResponse>()
                        if (poolContext.alive) {
                            return@withContext response
                        }
                    }
                    return@withContext null
                }

                if (result != null) {
                    try {
                        (poolContext.get() as Context).apply {
                            if (!result.ok) {
                                generateFailed()
                            } else {
                                when (result) {
                                    is NoteVideoResponse -> {
                                        when(result.status) {
                                            "generating" -> {
                                                // The poll count starts at zero here. A later poll
                                                // passes times + 1.
                                                waiting(noteId)

                                            }
                                            "finished" -> {
                                                download(result.url)
                                            }
                                            else -> {
                                                generateFailed()
                                            }
                                        }
                                    }
                                    else -> {
                                        generateFailed()
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            }
        }
        // Returning false keeps the activity open so the async result can still use it. Only
        // generateFailed or download finish it.
        return false
    }

    override val networkType: String
        get() = "video"

    // 每3秒查询一次生成状态，最多查询120次
    fun waiting(noteId: String, times: Int = 0) {
        // Trace of the limit: this call posts polls with times 0 through 119. After the 119th poll
        // still reports "generating", waiting(120) fails. That is at most 120 polls, or about 360
        // s. If the content view has no first child, no poll is posted.
        if (times >= 120) {
            generateFailed()
            return
        }
        (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.postDelayed(VideoPollTask(this, noteId, times), 3000)
    }

    /**
     * A poll task holds the activity, the note id and the number of polls already made. It repeats
     * the create flow against the get endpoint.
     */
    class VideoPollTask(private val activity: SaveNoteVideoActivity, private val noteId: String, private val times: Int) : Runnable {
        override fun run() {
            val request = ApiRequest("/v2/note.video.get")
                .param("note_id", noteId)

            val poolContext =
                PoolContext(activity)
            GlobalScope.launch(Pool.UI) {

                val result = withContext(Pool.NET) {
                    if (poolContext.alive) {
                        val response = request.fetch<NoteVideoResponse>()
                        if (poolContext.alive) {
                            return@withContext response
                        }
                    }
                    return@withContext null
                }

                if (result != null) {
                    try {
                        (poolContext.get() as Context).apply {
                            if (!result.ok) {
                                activity.generateFailed()
                            } else {
                                when (result) {
                                    is NoteVideoResponse -> {
                                        when(result.status) {
                                            "generating" -> {
                                                // Schedules the next poll with an incremented count,
                                                // so the 120 cap is eventually reached.
                                                activity.waiting(noteId, times + 1)
                                            }
                                            "finished" -> {
                                                activity.download(result.url)
                                            }
                                            else -> {
                                                activity.generateFailed()
                                            }
                                        }
                                    }
                                    else -> {
                                        activity.generateFailed()
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            }
        }

    }

    /**
     * This is the single failure exit, used for a non-ok reply, an unknown status or the poll
     * limit. It shows a short toast and closes the activity.
     */
    fun generateFailed() {
        Toast.makeText(this, "生成失败", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Queues the finished video as an mp4 file and then closes the activity.
     */
    private fun download(url: String) {
        DownloadHelper.enqueueDownload(
            this,
            url,
            fileExt = "mp4",
            title = "笔记视频"
        )
        finish()
    }

}
