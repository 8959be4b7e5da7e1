/*
 * Requests the Firebase Analytics app instance ID through reflection and delivers it to a
 * callback. requestAppInstanceId gets the FirebaseAnalytics instance, asks it for the ID task and
 * attaches a proxy completion listener. resultOrNull turns the completed task into the ID string
 * or null.
 */
package com.galdelia.android.utils

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import java.lang.reflect.Proxy

internal class ReflectionFirebaseAppInstanceIdClient : FirebaseAppInstanceIdClient {

    /**
     * Gives the result string only when isSuccessful is true; a null task, a failed task, a
     * non-String result or any reflective error all give null.
     */
    private fun resultOrNull(taskClass: Class<*>, result: Any?): String? {
        if (result == null) {
            return null
        }

        return try {
            val successful = taskClass.getMethod("isSuccessful")
                .invoke(result) as? Boolean ?: false

            if (!successful) {
                null
            } else {
                taskClass.getMethod("getResult")
                    .invoke(result) as? String
            }
        } catch (e: Throwable) {
            null
        }
    }

    override fun requestAppInstanceId(context: Context, onResult: (String?) -> Unit): Boolean =
        try {
            val firebaseAnalyticsClass = FirebaseAnalytics::class.java
            // getInstance is static, so it is invoked with a null receiver; a null instance
            // returns false and starts no request.
            val firebaseAnalytics = firebaseAnalyticsClass
                .getMethod("getInstance", Context::class.java)
                .invoke(null, context)
                ?: return false

            val task = firebaseAnalyticsClass
                .getMethod("getAppInstanceId")
                .invoke(firebaseAnalytics)
                ?: return false

            val onCompleteListenerClass = OnCompleteListener::class.java
            val taskClass = Task::class.java
            val listener = Proxy.newProxyInstance(
                ReflectionFirebaseAppInstanceIdClient::class.java.classLoader,
                arrayOf(onCompleteListenerClass)
            ) { _, method, args ->
                if (method.name == "onComplete") {
                    // onResult runs once for each completion delivered, with null for any
                    // unsuccessful outcome.
                    onResult(resultOrNull(taskClass, args?.get(0)))
                }
                null
            }

            Task::class.java
                .getMethod("addOnCompleteListener", onCompleteListenerClass)
                .invoke(task, listener)

            // True means the listener is attached, so onResult will follow when the task
            // completes.
            true
        } catch (ex: Throwable) {
            Log.d(
                "GaldeliaSDK",
                "FirebaseAppInstanceIdProvider: Firebase Analytics not available (${ex.javaClass.simpleName})"
            )
            false
        }
}
