/*
 * Predicate that returns true only for a MainActivity instance.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.MainActivity

internal object IsMainActivityFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is MainActivity
}
