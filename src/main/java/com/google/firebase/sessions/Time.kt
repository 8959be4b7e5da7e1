/*
 * Wraps a millisecond timestamp, deriving microseconds and whole seconds, and subtracts timestamps
 * into a Duration.
 */
package com.google.firebase.sessions

import kotlinx.serialization.Serializable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

@Serializable
internal data class Time (val ms : Long){

  val us : Long = ms * 1000

  /**
   * Integer division truncates, so 1999 ms gives 1.
   */
  val seconds : Long = ms / 1000

  operator fun minus(time : Time) : Duration = (ms - time.ms).milliseconds
}
