package io.eltavan.ytmedia.ump

/** A UMP Part header: the part id and the payload size that follows it. */
data class UmpPartHeader(val partId: Int, val size: Long)
