/*
 * Checks that FirebaseParams adds firebase_app_instance_id only for a non-empty ID, and otherwise
 * returns the same map instance unchanged.
 */
package com.galdelia.android.params

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class FirebaseParamsTest {
    @Test
    fun addsOnlyANonEmptyId() {
        val map = mutableMapOf<String, String?>("a" to "1")
        // A copy is passed here so the original map stays {"a": "1"} for the later identity
        // checks.
        assertEquals(mapOf("a" to "1", "firebase_app_instance_id" to "fid"), FirebaseParams("fid").apply(map.toMutableMap()))
        assertSame(map, FirebaseParams(null).apply(map))
        assertSame(map, FirebaseParams("").apply(map))
        assertEquals(mapOf("a" to "1"), map)
    }
}
