/*
 * Tests AppSetIdProvider and FirebaseAppInstanceIdProvider with Mockito mocks of AppSet and
 * FirebaseAnalytics. Mocked Tasks supply each result. Each provider call runs on a worker thread
 * while the main looper is idled, so task listeners can deliver. The Firebase ID is cached in a
 * static field, which tearDown clears between tests.
 */
package com.galdelia.android.utils

import android.content.Context
import android.os.Looper
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdClient
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Google Play services and Firebase Analytics do not run here: Mockito stands in for them. */
@RunWith(RobolectricTestRunner::class)
class IdProvidersTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Task listeners run on the main looper, so the waiting call runs on a background thread. */
    private fun <T> inBackground(block: () -> T): T {
        val executor = Executors.newSingleThreadExecutor()
        val result = executor.submit(Callable(block))
        while (!result.isDone) {
            // Idling the main looper runs the pending task listeners that the blocked worker call
            // is waiting on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        executor.shutdown()
        // If the block threw, get() rethrows the error wrapped in ExecutionException.
        return result.get()
    }

    private fun appSet(task: Task<AppSetIdInfo>) = inBackground {
        // Mockito static mocks apply only to the thread that creates them, so the mock is opened
        // inside the worker and closed by use.
        mockStatic(AppSet::class.java).use {
            val client = mock(AppSetIdClient::class.java)
            `when`(client.appSetIdInfo).thenReturn(task)
            it.`when`<AppSetIdClient> { AppSet.getClient(any()) }.thenReturn(client)
            AppSetIdProvider(app).let { provider -> provider.appSetId to provider.appSetIdScope }
        }
    }

    /** Fetches once for each result: the IDs, and how often Firebase was asked. */
    private fun firebase(vararg results: Task<String>) = inBackground {
        mockStatic(FirebaseAnalytics::class.java).use {
            var asks = 0
            val analytics = mock(FirebaseAnalytics::class.java)
            // Each ask returns the next result in order and counts the call.
            `when`(analytics.appInstanceId).thenAnswer { results[asks++] }
            it.`when`<FirebaseAnalytics> { FirebaseAnalytics.getInstance(any()) }.thenReturn(analytics)
            // Each fetch uses a new provider, so any reuse comes from the static cache.
            results.map { FirebaseAppInstanceIdProvider().fetch(app) } to asks
        }
    }

    @After
    fun tearDown() {
        // The cache is static, so a value left here would carry over into the next test.
        FirebaseAppInstanceIdProvider.cachedAppInstanceId = null
    }

    @Test
    fun readsTheAppSetIdAndScope() {
        // The scope constants are reported as "app" and "developer".
        assertEquals("set-1" to "app", appSet(Tasks.forResult(AppSetIdInfo("set-1", AppSetIdInfo.SCOPE_APP))))
        assertEquals("set-2" to "developer", appSet(Tasks.forResult(AppSetIdInfo("set-2", AppSetIdInfo.SCOPE_DEVELOPER))))
    }

    @Test
    fun failedOrMissingAppSetFetchLeavesNothing() {
        assertEquals(null to null, appSet(Tasks.forException(IllegalStateException("no service"))))
        // A null context gives neither an ID nor a scope.
        AppSetIdProvider(null).let { assertEquals(null to null, it.appSetId to it.appSetIdScope) }
    }

    @Test
    fun fetchesAndCachesTheFirebaseAppInstanceId() {
        // The second fetch returns the cached "fid-1", and Firebase is asked only once.
        assertEquals(listOf("fid-1", "fid-1") to 1, firebase(Tasks.forResult("fid-1"), Tasks.forResult("fid-2")))
    }

    @Test
    fun emptyOrFailedFirebaseResultIsAskedAgain() {
        // An empty ID counts as missing and is not cached, so Firebase is asked again.
        assertEquals(listOf(null, null) to 2, firebase(Tasks.forResult(""), Tasks.forException(IllegalStateException())))
        assertNull(FirebaseAppInstanceIdProvider().fetch(null))
    }

    @Test
    fun unrequestedIdIsNotAwaited() {
        val started = System.currentTimeMillis()
        assertNull(FirebaseAppInstanceIdProvider(object : FirebaseAppInstanceIdClient {
            // Returning false reports that no request was made, so fetch returns null without
            // waiting for a callback.
            override fun requestAppInstanceId(context: Context, onResult: (String?) -> Unit) = false
        }, 60).fetch(app))
        assertTrue(System.currentTimeMillis() - started < 30000)
    }
}
