/*
 * Holds the SDK's default session timeout: 30000 ms, which is 30 seconds.
 */
package com.galdelia.android.config

object GaldeliaConsts {
    /** Default session timeout in milliseconds. */
    const val SESSION_TIMEOUT_MS: Long = 30000
}
