/*
 * Keeps the user profile as one JSON string under a single key in private SharedPreferences. Each
 * read goes to the preferences, so there is no separate cached copy to fall out of step.
 */
package com.galdelia.android.store

import android.content.Context

/** Persistent storage of the SDK, kept in the app's SharedPreferences. */
class GaldeliaDatasource(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** The whole user profile as one JSON string, null while nothing is stored. */
    var userProfileData: String?
        get() = preferences.getString(KEY_USER_PROFILE_DATA, null)
        set(value) {
            // apply() updates memory at once and writes to disk later, so the next get already
            // sees the value. Setting null removes the key.
            preferences.edit().putString(KEY_USER_PROFILE_DATA, value).apply()
        }

    private companion object {
        const val PREFERENCES_NAME = "galdelia"
        const val KEY_USER_PROFILE_DATA = "user_profile_data"
    }
}
