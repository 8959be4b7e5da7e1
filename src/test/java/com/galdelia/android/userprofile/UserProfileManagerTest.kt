/*
 * Robolectric tests of the UserProfileManager singleton. It tracks sessions through Activity stop
 * and restart and saves the profile through GaldeliaDatasource on its own executor. The tests poll
 * the stored JSON until an expected state shows up, instead of reading the manager's state
 * directly. tearDown clears the static instance and restores the static timeout so one test cannot
 * affect the next.
 */
package com.galdelia.android.userprofile

import android.app.Activity
import com.galdelia.android.config.GaldeliaConsts
import com.galdelia.android.store.GaldeliaDatasource
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserProfileManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each call makes a new datasource over the same SharedPreferences.
     */
    private fun manager() = UserProfileManager.getInstance(app, GaldeliaDatasource(app))

    /** Waits for the manager's executor by reading what it saved. */
    private fun awaitSaved(condition: (JsonObject) -> Boolean): JsonObject {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            val json = GaldeliaDatasource(app).userProfileData?.let { JsonParser.parseString(it).asJsonObject }
            if (json != null && condition(json)) return json
            // After 5 s, check throws IllegalStateException with the last JSON read, so a stuck
            // save fails the test instead of hanging it.
            check(System.currentTimeMillis() < deadline) { "not saved: $json" }
            Thread.sleep(10)
        }
    }

    private fun JsonObject.long(key: String) = get(key)?.asLong

    @After
    fun tearDown() {
        UserProfileManager.clearInstance()
        UserProfileManager.sessionTimeoutMs = GaldeliaConsts.SESSION_TIMEOUT_MS
    }

    @Test
    fun lastStopPausesAndFirstStartResumesOrStartsASession() {
        val manager = manager()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Stopping the only activity pauses the session, which shows up as last_background_time
        // being saved.
        activity.stop()
        val paused = awaitSaved { it.has("last_background_time") }
        activity.restart()
        val resumed = awaitSaved { !it.has("last_background_time") }
        // Restarting within the default timeout resumes the session, so the count is unchanged.
        assertEquals(paused.long("session_count"), resumed.long("session_count"))

        activity.stop()
        val pausedAgain = awaitSaved { it.has("last_background_time") }
        // With a zero timeout, the next restart must end the paused session and start a new one.
        UserProfileManager.sessionTimeoutMs = 0
        activity.restart()
        val renewed = awaitSaved { !it.has("last_background_time") }
        assertEquals(paused.long("session_count")!! + 1, renewed.long("session_count"))
        assertEquals(pausedAgain.long("last_background_time"), renewed.long("last_session_date"))
        // The ended session is the only one recorded, so its length equals the total.
        assertEquals(renewed.long("last_session_length"), renewed.long("total_session_time"))

        manager.endSession()
        // endSession drops current_session_start_time but keeps the session count.
        val ended = awaitSaved { !it.has("current_session_start_time") }
        assertEquals(renewed.long("session_count"), ended.long("session_count"))
    }

    @Test
    fun recordsTallies() {
        val manager = manager()
        manager.recordIAPTransaction("gems", "usd", 1.5)
        // Currency codes are uppercased and summed: 1.5 + 2.0 = 3.5 USD.
        manager.recordIAPTransaction("gems", "USD", 2.0)
        manager.recordIAPTransaction(null, "eur", 3.0)
        manager.recordILRDRevenue("AdMob", 0.25)
        // The empty network name is left out of the per-network map, but its 0.5 still counts
        // toward the 0.75 total awaited below.
        manager.recordILRDRevenue("", 0.5)
        awaitSaved { it.get("total_ilrd_revenue_usd").asDouble == 0.75 }

        val profile = UserProfileData.fromJson(GaldeliaDatasource(app).userProfileData)
        assertEquals(3, profile.iapTransactionCount)
        assertEquals(mapOf("USD" to 3.5, "EUR" to 3.0), profile.iapRevenueByCurrency)
        // "gems" is bought twice and listed once. The null product raises the count to 3 but is
        // not listed.
        assertEquals(listOf("gems"), profile.purchasedProductIDs)
        assertEquals(mapOf("AdMob" to 0.25), profile.ilrdRevenueByNetwork)
    }

    @Test
    fun savedProfileIsLoadedAgainAndReset() {
        manager().recordIAPTransaction("gems", "usd", 1.5)
        awaitSaved { it.long("iap_transaction_count") == 1L }
        // Dropping the singleton makes the next manager() load the saved profile from storage.
        UserProfileManager.clearInstance()

        val manager = manager()
        assertEquals(1, manager.profileData.iapTransactionCount)
        assertEquals(listOf("gems"), manager.profileDictionary["purchased_product_ids"])
        assertEquals("1", manager.scalarProfileMap["iap_transaction_count"])

        manager.resetProfile()
        val reset = awaitSaved { it.long("iap_transaction_count") == 0L }
        // After reset the purchase tallies are zero and the product list is empty, while
        // session_count is 1.
        assertEquals(1L, reset.long("session_count"))
        assertEquals(0, reset.getAsJsonArray("purchased_product_ids").size())
    }
}
