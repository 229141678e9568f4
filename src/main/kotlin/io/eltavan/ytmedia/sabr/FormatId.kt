package io.eltavan.ytmedia.sabr

import io.eltavan.ytmedia.proto.ProtoFields

/** A format's identity in SABR messages: its itag and last-modified time (lmt). */
data class FormatId(
  val itag: Int,
  val lmt: Long,
) {
  companion object {
    /** Reads a FormatId message: itag 1, lmt 2. */
    fun from(fields: ProtoFields): FormatId = FormatId(fields.long(1)?.toInt() ?: 0, fields.long(2) ?: 0L)
  }
}
