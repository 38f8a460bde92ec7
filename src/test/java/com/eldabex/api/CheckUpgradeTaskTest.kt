/*
 * Runs CheckUpgradeTask once on Pool.UI against a test server. It checks that the upgrade answer
 * reaches the Caller as a CheckUpgradeResponse and that the request carried the platform param. It
 * also checks that a last-check time was stored in the default preferences.
 */
package com.eldabex.api

import android.app.Application
import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import app.account2.AccountManager
import app.net.CheckUpgradeTask
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckUpgradeTaskTest {
    private lateinit var server: StandInServer
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = StandInServer().start()
        AccountManager.instance = AccountManager(app)
    }

    @After
    fun stop() = server.stop()

    /**
     * Blocks the test thread in awaitMain until the Caller's lambda stores the result, so tests
     * get the answer synchronously; the !! holds because the wait ends only once it is set.
     */
    private fun check(): ApiResult {
        var result: ApiResult? = null
        val task = CheckUpgradeTask(PoolContext(app), ApiRequest.Builder("/v2/app.checkUpgrade").build(), Caller(app) { result = it })
        GlobalScope.launch(Pool.UI) { task.run(this) }
        awaitMain { result != null }
        return result!!
    }

    @Test
    fun upgradeOfferReachesTheCallerWithCommonParams() {
        val result = check() as CheckUpgradeResponse
        assertTrue(result.ok)
        assertEquals("3.0.1", result.versionName)
        assertTrue(result.needUpgrade(app))
        val call = server.callsTo("/v2/app.checkUpgrade").single()
        assertEquals("kids_android", call.params["platform"])
        // A positive value shows the task wrote its check time under this key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("check-app-upgrade", 0) > 0)
    }
}
