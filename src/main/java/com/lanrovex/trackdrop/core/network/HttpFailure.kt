package com.lanrovex.trackdrop.core.network

import java.io.IOException

/**
 * A non-2xx answer; status holds the HTTP status code.
 */
class HttpFailure(val status: Int) : IOException("HTTP $status")
