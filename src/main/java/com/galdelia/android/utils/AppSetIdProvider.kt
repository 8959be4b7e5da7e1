/*
 * Reads the app set ID and its scope once, at construction, by calling the AppSet client through
 * reflection and blocking the constructing thread until the returned task reports success or
 * failure, or until two seconds pass. The init block hands the context to fetchAppSetId, which
 * attaches proxy listeners to the task and waits on a latch. A success result goes to
 * parseAppSetIdInfo, which fills the two read-only properties. Any failure, timeout or missing
 * class is logged and leaves them null.
 */
package com.galdelia.android.utils

import android.content.Context
import android.util.Log
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.lang.reflect.Proxy

/**
 * Wrapper class to safely handle AppSet API (only available with Play Services).
 * This prevents NoClassDefFoundError when AppSet library is not included.
 */
class AppSetIdProvider(context: Context?) {

    /**
     * Stays null unless parseAppSetIdInfo ran and getId returned a value; it is only set during
     * construction.
     */
    var appSetId: String? = null
        private set

    /**
     * Holds "app" or "developer" after a successful parse, otherwise null; it can stay null while
     * appSetId is set if reading the scope throws after the ID was stored.
     */
    var appSetIdScope: String? = null
        private set

    init {
        // A null context skips the fetch entirely, so both properties stay null.
        if (context != null) {
            try {
                Log.d("GaldeliaSDK", "AppSetIdProvider: Initializing...")
                Log.d("GaldeliaSDK", "AppSetIdProvider: AppSet class found, fetching ID...")
                // Blocks this thread for up to two seconds while the AppSet task completes.
                fetchAppSetId(context)
                Log.d("GaldeliaSDK", "AppSetIdProvider: Completed. ID=$appSetId, Scope=$appSetIdScope")
            } catch (ex: ClassNotFoundException) {
                // AppSet library not included, this is expected for some projects
                Log.d("GaldeliaSDK", "AppSetIdProvider: AppSet library not available (ClassNotFoundException)")
            } catch (ex: NoClassDefFoundError) {
                // Alternative class loading error
                Log.d("GaldeliaSDK", "AppSetIdProvider: AppSet classes not found at runtime (NoClassDefFoundError)")
            } catch (ex: Exception) {
                // Other errors
                Log.d("GaldeliaSDK", "AppSet ID not available: ${ex.message}")
            }
        } else {
            Log.d("GaldeliaSDK", "AppSetIdProvider: Context is null, skipping initialization")
        }
    }

    private fun fetchAppSetId(context: Context) {
        try {
            // Get AppSet class
            val appSetClass = AppSet::class.java
            val getClientMethod = appSetClass.getMethod("getClient", Context::class.java)
            // getClient is static, hence the null receiver; a null client ends the fetch with both
            // properties unset.
            val client = getClientMethod.invoke(null, context) ?: return

            // Get the client class
            val clientClass = client.javaClass
            val getAppSetIdInfoMethod = clientClass.getMethod("getAppSetIdInfo")
            val task = getAppSetIdInfoMethod.invoke(client) ?: return

            // Use CountDownLatch to wait for async callback
            val latch = CountDownLatch(1)
            // One-slot array so the listener lambda can hand the success result back to the
            // waiting thread.
            val resultHolder = arrayOfNulls<Any>(1)

            // Create OnSuccessListener using dynamic proxy
            val onSuccessListenerClass = OnSuccessListener::class.java
            val onSuccessListener = Proxy.newProxyInstance(
                AppSetIdProvider::class.java.classLoader,
                arrayOf(onSuccessListenerClass)
            ) { _, method, args ->
                if (method.name == "onSuccess") {
                    // The result is stored before the latch is released, so the waiting thread
                    // sees it once await returns.
                    resultHolder[0] = args?.get(0)
                    latch.countDown()
                }
                null
            }

            // Create OnFailureListener using dynamic proxy
            val onFailureListenerClass = OnFailureListener::class.java
            val onFailureListener = Proxy.newProxyInstance(
                AppSetIdProvider::class.java.classLoader,
                arrayOf(onFailureListenerClass)
            ) { _, method, args ->
                if (method.name == "onFailure") {
                    Log.d("GaldeliaSDK", "AppSet ID fetch failed: ${args?.get(0)}")
                    // Releases the latch without storing a result, so the waiting code takes the
                    // result-is-null branch.
                    latch.countDown()
                }
                null
            }

            // Call addOnSuccessListener
            val addOnSuccessListenerMethod = Task::class.java.getMethod("addOnSuccessListener", onSuccessListenerClass)
            // The task returned here is the one the failure listener is attached to.
            val taskWithSuccess = addOnSuccessListenerMethod.invoke(task, onSuccessListener)

            // Call addOnFailureListener
            val addOnFailureListenerMethod = Task::class.java.getMethod("addOnFailureListener", onFailureListenerClass)
            addOnFailureListenerMethod.invoke(taskWithSuccess, onFailureListener)

            // Wait for callback with 2-second timeout
            val completedInTime = latch.await(2, TimeUnit.SECONDS)
            if (completedInTime) {
                if (resultHolder[0] != null) {
                    Log.d("GaldeliaSDK", "AppSetIdProvider: Callback completed successfully")
                    parseAppSetIdInfo(resultHolder[0]!!)
                } else {
                    Log.d("GaldeliaSDK", "AppSetIdProvider: Callback completed but result is null")
                }
            } else {
                Log.d("GaldeliaSDK", "AppSetIdProvider: Timeout waiting for AppSet ID callback (2 seconds)")
            }

        } catch (e: Exception) {
            Log.d("GaldeliaSDK", "Error fetching AppSet ID: ${e.javaClass.simpleName} - ${e.message}")
        }
    }

    private fun parseAppSetIdInfo(result: Any) {
        try {
            val resultClass = result.javaClass
            val getIdMethod = resultClass.getMethod("getId")
            val getScopeMethod = resultClass.getMethod("getScope")

            appSetId = getIdMethod.invoke(result) as String?
            val scope = getScopeMethod.invoke(result) as Int
            
            // Check if scope is SCOPE_APP from AppSetIdInfo constants
            val appSetIdInfoClass = AppSetIdInfo::class.java
            val scopeAppField = appSetIdInfoClass.getField("SCOPE_APP")
            // SCOPE_APP is a static field, so it is read with a null receiver.
            val scopeApp = scopeAppField.getInt(null)
            
            // Every scope value other than SCOPE_APP maps to "developer"; a returned scope equal
            // to SCOPE_APP gives "app".
            appSetIdScope = if (scope == scopeApp) "app" else "developer"
            
            Log.d("GaldeliaSDK", "AppSet ID retrieved successfully")
        } catch (e: Exception) {
            Log.d("GaldeliaSDK", "Error parsing AppSet ID: ${e.message}")
        }
    }
}
