package io.eltavan.ytmedia.sabr

import io.eltavan.ytmedia.proto.ProtoFields
import io.eltavan.ytmedia.proto.message
import java.net.URLEncoder

/**
 * A SABR MEDIA_HEADER: the format and segment that the MEDIA parts under [headerId] carry, and
 * their byte range. Times are null when the server sent none; [segmentIndex] 0 is the init segment.
 */
data class MediaHeader(
  val headerId: Int,
  val videoId: String,
  val itag: Int,
  val lmt: Long,
  val xtag: String,
  val startRange: Long,
  val isInitSeg: Boolean,
  val segmentIndex: Int,
  val startMs: Long?,
  val durationMs: Long?,
  val contentLength: Long,
) {
  /** The blob key of the format's bytes: one directory name, made of videoId, itag and lmt. */
  val cacheKey: String
    get() = "${URLEncoder.encode(videoId, Charsets.UTF_8)}_${itag}_$lmt"

  companion object {
    /** Reads a MEDIA_HEADER message; itag and lmt fall back to its format_id (13). */
    fun from(fields: ProtoFields): MediaHeader {
      val format = fields.message(13)?.let { FormatId.from(it) }
      return MediaHeader(
        headerId = fields.long(1)?.toInt() ?: 0,
        videoId = fields.string(2) ?: "",
        itag = fields.long(3)?.toInt() ?: format?.itag ?: 0,
        lmt = fields.long(4) ?: format?.lmt ?: 0L,
        xtag = fields.string(5) ?: "",
        startRange = fields.long(6) ?: 0L,
        isInitSeg = fields.long(8) == 1L,
        segmentIndex = fields.long(9)?.toInt() ?: 0,
        startMs = fields.long(11),
        durationMs = fields.long(12),
        contentLength = fields.long(14) ?: 0L,
      )
    }
  }
}
