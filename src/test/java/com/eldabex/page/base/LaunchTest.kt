/*
 * Starts LauncherActivity under Robolectric in different account states and follows where it
 * leads. Signed out, it shows the welcome screen. With a stored onboarded account, it puts a
 * WebFragment in the container once the page request is made. From the welcome start button, it
 * runs OnboardActivity through its steps to LoginActivity with the picked list ids. The last test
 * asks for both onboarding steps' events back to back and checks that the earlier answer never
 * shows.
 */
package com.eldabex.page.base

import android.view.View
import com.eldabex.FrappuccinoApp
import com.eldabex.R
import app.account2.AccountManager
import app.web.refresh.WebFragment
import com.eldabex.model.User
import com.eldabex.page.account.LoginActivity
import com.eldabex.page.account.OnboardActivity
import com.eldabex.support.findText
import com.google.android.material.chip.Chip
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
import org.robolectric.Shadows.shadowOf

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
        // The container is checked only after the page's request reached the server, so the home
        // page is known to have started loading.
        awaitMain { server.callsTo("/v2/publication.get").isNotEmpty() }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is WebFragment)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.welcome).visibility)
    }

    @Test
    fun onboardingFromTheWelcomeScreenEndsOnTheLoginScreenWithTheChoices() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        launcher.findViewById<View>(R.id.action_start).performClick()
        // The intent the start button fired is replayed into a new OnboardActivity, since
        // Robolectric only records started activities and does not run them.
        val onboard = Robolectric.buildActivity(OnboardActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().visible().get()
        val next = onboard.findViewById<View>(R.id.login)
        next.performClick()
        awaitMain { findText(onboard.findViewById(R.id.lists), "烘焙笔记") != null }
        (findText(onboard.findViewById(R.id.lists), "烘焙笔记") as Chip).isChecked = true
        next.performClick()
        awaitMain { findText(onboard.findViewById(R.id.lists), "阿芙") != null }
        next.performClick()
        awaitMain { onboard.isFinishing }
        val login = shadowOf(onboard).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertEquals(listOf("m12"), login.getStringArrayExtra("lists")!!.toList())
        assertTrue(AccountManager.instance.isOnboarded)
    }

    @Test
    fun aTopicsAnswerThatComesAfterTheNextStepLandsNowhere() {
        val onboard = Robolectric.buildActivity(OnboardActivity::class.java).setup().visible().get()
        // The lists step is requested and then at once the users step, so the lists answer can
        // only arrive after the screen has moved on.
        onboard.loadListsEvents()
        onboard.loadUsersEvents()
        awaitMain { findText(onboard.findViewById(R.id.lists), "阿芙") != null }
        awaitMain { server.callsTo("/v2/user.onboard.events").isEmpty() || findText(onboard.findViewById(R.id.lists), "烘焙笔记") != null }
        assertEquals(null, findText(onboard.findViewById(R.id.lists), "烘焙笔记"))
    }
}
