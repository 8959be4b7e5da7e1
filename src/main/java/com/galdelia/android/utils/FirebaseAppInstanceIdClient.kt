/*
 * Starts an asynchronous app instance ID request; the Boolean reports whether it started.
 */
package com.galdelia.android.utils

import android.content.Context

interface FirebaseAppInstanceIdClient {
    fun requestAppInstanceId(context: Context, onResult: (String?) -> Unit): Boolean
}
