/*
 * Shows the page named by the "url" argument in a WebView inside a SwipeRefreshLayout, with a
 * WebViewBridge handling page callbacks. onCreate reads the URL and onCreateView inflates the
 * layout. onActivityCreated then wires up the bridge, refresh listener and scroll callback before
 * loading the page. The bridge receives picked files and gets first say on back presses. Through
 * WebViewContext it also reaches pullDownRefreshObserver and the start and stop refresh methods.
 */
package app.web.refresh

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.deeplink.DeepLinkRouter
import app.net.openDarkMode
import com.eldabex.R
import com.eldabex.widget.webview.WebViewBridge
import com.eldabex.widget.webview.WebViewContext
import com.esafirm.imagepicker.features.ImagePicker
import org.jetbrains.anko.AnkoLogger
import androidx.lifecycle.MutableLiveData
import java.io.File

class WebFragment : Fragment(), WebViewContext, AnkoLogger {

    /**
     * RefreshListener sets this to true when a refresh is requested.
     */
    override val pullDownRefreshObserver = MutableLiveData<Boolean>()
    private var url: String? = null
    override fun activity(): Activity? = getActivity()
    override fun fragment(): Fragment = this
    /**
     * Stays null until onActivityCreated, so file results or back presses that come earlier skip
     * the bridge.
     */
    private var bridge: WebViewBridge? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A colour of 0 is fully transparent, so whatever lies behind the WebView shows through.
        requireView().findViewById<WebView>(R.id.web_view).setBackgroundColor(0)
        bridge = WebViewBridge.register(requireView().findViewById(R.id.web_view), this)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
                .setOnRefreshListener(RefreshListener(this))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
                .setOnChildScrollUpCallback(ChildScrollUpCallback.instance)
        if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, "start load web view, $url")
        requireView().findViewById<WebView>(R.id.web_view).stopLoading()
        // Dark mode is on for any URL outside DeepLinkRouter.baseUrl, and also for a null URL,
        // because null?.startsWith yields null, which is not true.
        requireView().findViewById<WebView>(R.id.web_view).openDarkMode(
                (url?.startsWith(DeepLinkRouter.baseUrl) != true))
        requireView().findViewById<WebView>(R.id.web_view).loadUrl(url)
        if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, "url is $url")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag,
                "activity callback for result $resultCode, for data $data")
        // Every activity result reaches the bridge: either a Uri array built from ImagePicker.getImages' paths, or
        // null.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val images = ImagePicker.getImages(data)
            bridge?.onFileSelected(images.map { Uri.fromFile(File(it.path)) }.toTypedArray())
        } else {
            bridge?.onFileSelected(null)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed(): Boolean {
        // The bridge handles the back press first, and a true result consumes it.
        if (bridge?.fireBackAction() == true) return true
        // Example: at index 2 of three history entries, the WebView goes back to index 1. At index
        // 0 this returns false and the host handles the press.
        return if (requireView().findViewById<WebView>(R.id.web_view).copyBackForwardList().currentIndex > 0) {
            requireView().findViewById<WebView>(R.id.web_view).goBack()
            return true
        } else {
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString("url")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun startPullDownRefresh() {
        // requireView throws IllegalStateException if this is called while the fragment has no
        // view.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
    }

    override fun stopPullDownRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
    }

}
