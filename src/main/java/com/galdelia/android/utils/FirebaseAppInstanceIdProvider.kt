package com.galdelia.android.utils

import android.content.Context
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Optional Firebase App Instance ID provider.
 *
 * This is best-effort only: it can be enabled by adding Firebase Analytics to the host app.
 * Reflection is used to avoid hard dependencies on Firebase classes.
 */
class FirebaseAppInstanceIdProvider @JvmOverloads constructor(
    private val client: FirebaseAppInstanceIdClient = ReflectionFirebaseAppInstanceIdClient(),
    private val timeoutSeconds: Long = TIMEOUT_SECONDS
) {

    fun fetch(context: Context?): String? {
        if (context == null) {
            return null
        }
        // The cache is shared by all instances and holds only non-empty IDs, so a failed or empty
        // fetch is retried on the next call.
        cachedAppInstanceId?.let { return it }

        return try {
            val latch = CountDownLatch(1)
            var appInstanceId: String? = null

            val requested = client.requestAppInstanceId(context) { id ->
                appInstanceId = id?.takeIf { it.isNotEmpty() }
                latch.countDown()
            }

            // A result is only used when the request was actually started
            if (!requested) {
                // False means no callback will arrive, so waiting on the latch would only run into
                // the timeout.
                return null
            }

            // This blocks the caller for up to timeoutSeconds (2 by default). The latch also makes
            // the callback's write visible here.
            if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                Log.d("GaldeliaSDK", "FirebaseAppInstanceIdProvider: timed out waiting for app instance ID")
                return null
            }

            appInstanceId?.also {
                cachedAppInstanceId = it
            }
        } catch (ex: Throwable) {
            // Catching Throwable also covers NoClassDefFoundError when Firebase is absent.
            Log.d("GaldeliaSDK", "FirebaseAppInstanceIdProvider: error fetching app instance ID: ${ex.javaClass.simpleName}")
            null
        }
    }

    internal companion object {
        private const val TIMEOUT_SECONDS = 2L

        @Volatile
        internal var cachedAppInstanceId: String? = null
    }
}
