/*
 * A function that ignores its argument and always returns a null content type.
 */
package com.lanrovex.trackdrop.ui

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
