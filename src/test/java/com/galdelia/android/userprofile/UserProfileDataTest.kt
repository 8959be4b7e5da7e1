/*
 * Unit tests of UserProfileData's session arithmetic and exports, using JSON profiles with fixed
 * millisecond timestamps. They cover fallback parsing, resuming or ending a session after
 * background time, and endSession recording only once. They also cover scalar and dictionary
 * exports counting a running session differently.
 */
package com.galdelia.android.userprofile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UserProfileDataTest {
    // A session that started at 1000 and was backgrounded at 61000: 60000 ms long.
    private val running = """{"session_count":3,"total_session_time":600000,"first_session_date":1500,
        |"current_session_start_time":1000,"last_background_time":61000}""".trimMargin()

    @Test
    fun fromJsonFallsBackToAFreshProfile() {
        val fresh = UserProfileData().toJson()
        // Null, empty, malformed and JSON null all fall back to the same fresh profile.
        for (json in listOf(null, "", "{not json", "null")) {
            assertEquals(fresh, UserProfileData.fromJson(json).toJson())
        }
    }

    @Test
    fun resumesWithinTheTimeoutAndEndsTheBackgroundedSessionAfterIt() {
        // Started at 0, backgrounded at 60000, paused 5000. Far past the 30000 timeout, so the old
        // session ends with length 60000 - 0 - 5000 = 55000 and date 60000.
        val profile = UserProfileData.fromJson("""{"session_count":1,"current_session_start_time":0,
            |"last_background_time":60000,"current_session_paused_time":5000}""".trimMargin())
        profile.resumeOrStartSession(30000)
        assertEquals(2, profile.sessionCount)
        assertEquals(55000L, profile.lastSessionLength)
        assertEquals(60000L, profile.lastSessionDate)

        val resumed = UserProfileData.fromJson("""{"session_count":1,"current_session_start_time":0,
            |"last_background_time":60000}""".trimMargin())
        // An unbounded timeout forces a resume, so the count stays 1. The gap since 60000 counts
        // as paused, so the ended length is about 60000 plus the test's own running time, up to 1
        // s.
        resumed.resumeOrStartSession(Long.MAX_VALUE)
        assertEquals(1, resumed.sessionCount)
        assertNotNull(resumed.endSession())
        assertTrue(resumed.lastSessionLength in 60000L..61000L)
    }

    @Test
    fun endSessionRecordsOnce() {
        val profile = UserProfileData()
        profile.resumeOrStartSession(30000)
        assertNotNull(profile.endSession())
        val total = profile.totalSessionTime
        // A second endSession returns null and leaves the totals and count as they were.
        assertNull(profile.endSession())
        assertEquals(total, profile.totalSessionTime)
        assertEquals(1, profile.sessionCount)
        assertNotNull(profile.lastSessionDate)
    }

    @Test
    fun exportsCountTheRunningSession() {
        val profile = UserProfileData.fromJson(running)
        // (600000 stored + 60000 running) / 3 sessions = 220000.
        assertEquals(220000L, profile.averageSessionLength)
        val scalars = profile.toScalarMap()
        assertEquals("660000", scalars["total_session_time"])
        assertEquals("60000", scalars["current_session_length"])
        // 1500 ms is formatted at whole-second precision, so it prints as 00:00:01.
        assertEquals("1970-01-01T00:00:01Z", scalars["first_session_date"])
        assertFalse(scalars.containsKey("last_session_date"))
        val dictionary = profile.toDictionary()
        // The dictionary keeps the stored total of 600000, while the scalar map adds the running
        // 60000.
        assertEquals(600000L, dictionary["total_session_time"])
        assertEquals(60000L, dictionary["current_session_length"])
        // An empty revenue map is left out of the dictionary.
        assertFalse(dictionary.containsKey("iap_revenue_by_currency"))

        profile.endSession()
        assertFalse(profile.toScalarMap().containsKey("current_session_length"))
        assertFalse(profile.toDictionary().containsKey("current_session_length"))
        // A profile with no sessions averages 0 rather than dividing by zero.
        assertEquals(0L, UserProfileData().averageSessionLength)
    }
}
