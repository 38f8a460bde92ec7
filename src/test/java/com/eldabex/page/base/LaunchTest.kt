package com.eldabex.page.base

import android.view.View
import com.eldabex.FrappuccinoApp
import com.eldabex.R
import app.account2.AccountManager
import app.web.refresh.WebFragment
import com.eldabex.model.User
import com.eldabex.support.awaitMain
import com.eldabex.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun theAppStartsAndTheLauncherShows() {
        assertTrue(RuntimeEnvironment.getApplication() is FrappuccinoApp)
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Signed out, the welcome screen offers to start.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.welcome).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.action_start).visibility)
    }

    @Test
    fun aStoredOnboardedAccountGoesToTheHomePage() {
        AccountManager.instance.updateAccountInfo(token = "t1", user = User(uid = 7L))
        AccountManager.instance.markOnboarded()
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        awaitMain { server.callsTo("/v2/publication.get").isNotEmpty() }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is WebFragment)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.welcome).visibility)
    }
}
