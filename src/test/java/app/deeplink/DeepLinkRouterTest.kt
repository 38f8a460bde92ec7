/*
 * Checks that DeepLinkRouter turns every supported link, whether on the qingmang scheme or on the
 * reader.example site, into an intent for the expected activity, and that each of those activities
 * comes up with that intent under Robolectric. A StandInServer is started before each test and
 * stopped after it. Mismatches and crashes are collected rather than asserted one at a time, so
 * one run reports every broken route. An unknown route must resolve to null.
 */
package app.deeplink

import android.app.Activity
import android.content.Intent
import com.eldabex.page.account.AccountActivity
import com.eldabex.page.account.InvitationsActivity
import com.eldabex.page.account.LoginActivity
import com.eldabex.page.account.WandoujiaLoginActivity
import com.eldabex.page.article.ArticleActivity
import com.eldabex.page.fragment.FragmentDetailActivity
import com.eldabex.page.note.AddNoteActivity
import com.eldabex.page.opml.ImporterActivity
import com.eldabex.page.payment.CreateOrderActivity
import com.eldabex.page.setting.HelpCenterActivity
import com.eldabex.page.setting.SettingsActivity
import com.eldabex.page.topic.TopicActivity
import com.eldabex.page.web.WebActivity
import com.eldabex.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeepLinkRouterTest {
    /**
     * Assigned in start before every test and stopped in stop after it, so no test sees another's
     * server.
     */
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun eachRouteOpensItsScreen() {
        // Each link maps to the screen it must open. Several forms can share a screen: an article
        // inside a magazine opens ArticleActivity directly, the www host is routed like the bare
        // host, and some paths fall back to WebActivity.
        val table = mapOf<String, Class<out Activity>>(
            "qingmang://article/1001" to ArticleActivity::class.java,
            "qingmang://topic/7" to TopicActivity::class.java,
            "qingmang://magazine/5" to WebActivity::class.java,
            "qingmang://magazines/5/articles/1001" to ArticleActivity::class.java,
            "qingmang://mark/1?type=3" to FragmentDetailActivity::class.java,
            "qingmang://checkout" to CreateOrderActivity::class.java,
            "qingmang://account" to AccountActivity::class.java,
            "qingmang://migrate" to WandoujiaLoginActivity::class.java,
            "qingmang://login?source=settings" to LoginActivity::class.java,
            // The app is built for a publication, whose membership page is on the web.
            "qingmang://membership" to WebActivity::class.java,
            "qingmang://invitations" to InvitationsActivity::class.java,
            "qingmang://help" to HelpCenterActivity::class.java,
            "qingmang://settings" to SettingsActivity::class.java,
            "https://reader.example/addNote?url=https://example.com/a" to AddNoteActivity::class.java,
            "https://reader.example/import?url=https://example.com/feeds.opml" to ImporterActivity::class.java,
            // With nothing to import, the link is a page of the site.
            "https://reader.example/import" to WebActivity::class.java,
            "https://reader.example/me" to WebActivity::class.java,
            "https://reader.example/articles/1001" to ArticleActivity::class.java,
            "https://www.reader.example/marks/1" to FragmentDetailActivity::class.java,
            "https://reader.example/topics/7" to TopicActivity::class.java,
            "https://reader.example/profiles/3" to WebActivity::class.java,
        )
        val app = RuntimeEnvironment.getApplication()
        // Only failures survive mapNotNull. A wrong or missing component gives the link and what
        // it resolved to, which prints null when resolveIntent found nothing. A screen that throws
        // while being built with the intent gives the link and the exception.
        val failures = table.mapNotNull { (link, screen) ->
            val intent = DeepLinkRouter(link).resolveIntent(app)
            if (intent?.component?.className != screen.name) return@mapNotNull "$link -> ${intent?.component}"
            try {
                // setup drives the activity through its lifecycle with the resolved intent, so an
                // extra the screen needs but the router left out throws here.
                Robolectric.buildActivity(screen, intent).setup()
                null
            } catch (e: Throwable) {
                "$link: $e"
            }
        }
        // Comparing against an empty list puts every collected failure into the assertion message.
        assertEquals(emptyList<String>(), failures)
        // A path the router does not know yields null rather than a fallback screen.
        assertNull(DeepLinkRouter("qingmang://nowhere").resolveIntent(app))
    }
}
