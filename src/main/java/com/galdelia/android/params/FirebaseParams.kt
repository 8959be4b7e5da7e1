package com.galdelia.android.params

import com.galdelia.android.params.base.AParamProvider

/**
 * Optional Firebase Analytics app instance ID parameter provider. Adds `firebase_app_instance_id`
 * to the parameter map when an app instance ID is given.
 *
 * If the app instance ID is null or empty, this parameter is skipped.
 */
class FirebaseParams(private val appInstanceId: String?) : AParamProvider() {
    override fun apply(map: MutableMap<String, String?>): MutableMap<String, String?> {
        // A null or empty ID leaves the map unchanged. The same map instance is returned either
        // way.
        if (!appInstanceId.isNullOrEmpty()) {
            map["firebase_app_instance_id"] = appInstanceId
        }
        return map
    }
}
