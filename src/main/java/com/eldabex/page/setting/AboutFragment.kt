/*
 * Shows the about screen with text fetched at runtime. onActivityCreated builds a request for a
 * remote text file and launches AboutContentLoader on Pool.UI in GlobalScope, handing it the
 * request and this fragment. showContent splits a whole text into sections, fills the intro view,
 * and reveals the team and thanks blocks only when those sections are present.
 */
package com.eldabex.page.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.config.ViewIds
import app.setting.async.AboutContentLoader
import app.util.AppHelpers
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger

class AboutFragment : Fragment(), AnkoLogger {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The screen is recorded only while the fragment is attached; a null activity skips the
        // call.
        activity?.let { AppHelpers.markScreenShown(it, "/about/") }
        // Appending the current time makes the URL differ on each call, so a response cached by
        // URL is not reused.
        val url = "https://ssupload.app.example/app_3_0_about.txt?" +
                "ts=${System.currentTimeMillis()}"
        val request = ApiRequest.Builder()
            .setUrl(url)
            .build()
        GlobalScope.launch(
            Pool.UI,
            block = AboutContentLoader(PoolContext(this), request = request, fragment = this)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    fun showContent(content: String) {
        // Sections are separated by "###": intro, team, thanks
        val parts = content.split("###")
        // requireView throws if this runs before onCreateView or after the view is destroyed, so
        // content must arrive while the view exists.
        requireView().findViewById<TextView>(ViewIds.intro).text = parts[0]
        // split always returns at least one element, so parts[0] exists even for empty content.
        // For example, "a###b" gives two parts and leaves the thanks title hidden.
        if (parts.size > 1) {
            requireView().findViewById<TextView>(ViewIds.teams_title).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.teams).text = parts[1]
        }
        if (parts.size > 2) {
            requireView().findViewById<TextView>(ViewIds.thanks_title).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.thanks).text = parts[2]
        }
    }

    fun loadContentFromFile(): String {
        // Reads the bundled about.txt asset whole; use closes the reader even if readText throws.
        return resources.assets.open("about.txt").bufferedReader().use { it.readText() }
    }
}
