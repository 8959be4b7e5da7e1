/*
 * Robolectric tests of GaldeliaSDK's public entry points. They cover subscription params built
 * from a Billing Purchase and the inputs that return null. They also check that the deep-link
 * observer delivers an ACTION_VIEW link once, picks up an already-created Activity's launch
 * intent, and ignores marked or non-VIEW intents. After unregister it stays silent. Each
 * observer's listener appends to the deeplinks list that the tests compare.
 */
package com.galdelia.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.Purchase
import com.galdelia.android.deeplink.OpenDeeplinkObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GaldeliaSDKTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each method, so this list starts empty in every test.
     */
    private val deeplinks = mutableListOf<String>()
    private val link = "galdelia://open/42"

    private fun viewIntent() = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    /**
     * The lambda becomes the Listener and receives each link as a string.
     */
    private fun startObserver(context: Context) = GaldeliaSDK.startDeeplinkObserver(context) { deeplinks.add(it) }

    @Test
    fun buildsSubscriptionParamsFromAPurchase() {
        // The JSON lists two product IDs, and the expected product_id is the first one, "monthly".
        // The token and time are copied through as strings.
        val json = """{"orderId":"GPA.1","productIds":["monthly","yearly"],"purchaseTime":1700000000000,"purchaseToken":"token-1"}"""
        assertEquals(
            mapOf(
                "product_id" to "monthly",
                "purchase_token" to "token-1",
                "price" to "4.99",
                "currency_code" to "EUR",
                "purchase_time" to "1700000000000",
                "original_json" to json,
                "signature" to "sig",
            ),
            GaldeliaSDK.buildSubscriptionParams(Purchase(json, "sig"), 4.99, "EUR"),
        )
        assertNull(GaldeliaSDK.buildSubscriptionParams(json, 4.99, "EUR"))
        assertNull(GaldeliaSDK.buildSubscriptionParams(null, 4.99, "EUR"))
        // A Purchase without productIds yields null, not a map that lacks product_id.
        assertNull(GaldeliaSDK.buildSubscriptionParams(Purchase("""{"purchaseToken":"token-1"}""", "sig"), 4.99, "EUR"))
    }

    @Test
    fun forwardsADeeplinkOnce() {
        startObserver(app)
        // The activity goes through onStart twice with the same intent, yet the list must hold the
        // link only once.
        Robolectric.buildActivity(Activity::class.java, viewIntent()).create().start().stop().restart()
        assertEquals(listOf(link), deeplinks)
    }

    @Test
    fun capturesTheLaunchIntentOfACreatedActivity() {
        // The activity is created before any observer exists and is started only after
        // startObserver.
        val activity = Robolectric.buildActivity(Activity::class.java, viewIntent()).create()
        startObserver(activity.get())
        activity.start()
        assertEquals(listOf(link), deeplinks)
    }

    @Test
    fun skipsHandledAndOtherIntentsAndStopsWhenUnregistered() {
        val handled = viewIntent()
        // The intent is marked before any activity sees it, so the observer must skip it.
        OpenDeeplinkObserver.markHandled(handled)
        val observer = startObserver(app)
        Robolectric.buildActivity(Activity::class.java, handled).setup()
        // Same URI but ACTION_MAIN, so it is not treated as a deep link.
        Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_MAIN, Uri.parse(link))).setup()
        observer.unregister()
        // This arrives after unregister(), so it must not reach the listener.
        Robolectric.buildActivity(Activity::class.java, viewIntent()).setup()
        assertEquals(emptyList<String>(), deeplinks)
    }
}
