package app.article

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.deeplink.DeepLinkRouter
import com.eldabex.R
import com.eldabex.page.article.ArticleActivity
import com.eldabex.raml.ui.MarkableRecyclerView
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ArticleReadingTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
    }

    @After
    fun stop() = server.stop()

    private fun open(docId: Long): ArticleActivity {
        val intent = DeepLinkRouter("qingmang://article/$docId").resolveIntent(RuntimeEnvironment.getApplication())!!
        return Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().visible().get()
    }

    private fun RecyclerView.texts(): List<String> =
        (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.text)?.text?.toString() }

    @Test
    fun aDeepLinkOpensTheArticleInTheNativeReader() {
        val activity = open(1001)
        awaitMain { activity.findViewById<MarkableRecyclerView>(R.id.recycler_view)?.texts()?.isNotEmpty() == true }
        val list = activity.findViewById<MarkableRecyclerView>(R.id.recycler_view)
        assertTrue(list.texts().contains("秋天的第一杯咖啡。它来得正是时候！"))
        assertEquals("1001", server.callsTo("/v2/pool.article.events").single().params["doc_id"])
    }

    @Test
    fun anUnknownArticleShowsTheServersReason() {
        val activity = open(404)
        awaitMain { activity.findViewById<TextView>(R.id.tip)?.text?.isNotEmpty() == true }
        assertEquals("文章没有找到", activity.findViewById<TextView>(R.id.tip).text.toString())
    }
}
