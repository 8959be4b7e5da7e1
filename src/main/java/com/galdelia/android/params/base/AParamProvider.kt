/*
 * Base type for providers that add entries to a parameter map whose values may be null.
 */
package com.galdelia.android.params.base

/** Base of the providers that add their parameters to a parameter map. */
abstract class AParamProvider {
    abstract fun apply(map: MutableMap<String, String?>): MutableMap<String, String?>
}
