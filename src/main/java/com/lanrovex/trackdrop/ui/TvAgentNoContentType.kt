/*
 * Content-type function that returns null for every agent item.
 */
package com.lanrovex.trackdrop.ui

val TvAgentNoContentType: (Any) -> Any? = { null }
