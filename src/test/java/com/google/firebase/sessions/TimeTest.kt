/*
 * Checks Time conversions: 1500 ms is 1500000 µs and truncates to 1 second. The difference of two
 * Times is a Duration, and the serialized field is named "ms".
 */
package com.google.firebase.sessions

import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.time.Duration.Companion.milliseconds

class TimeTest {
    @Test
    fun convertsAndSubtracts() {
        val time = Time(1500)
        assertEquals(1500000L, time.us)
        assertEquals(1L, time.seconds)
        assertEquals(1000.milliseconds, Time(2500) - time)
        assertEquals("ms", Time.serializer().descriptor.getElementName(0))
    }
}
