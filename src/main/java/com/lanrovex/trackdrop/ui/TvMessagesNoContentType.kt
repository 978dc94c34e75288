/*
 * Content-type function that returns null for every message item.
 */
package com.lanrovex.trackdrop.ui

val TvMessagesNoContentType: (Any) -> Any? = { null }
