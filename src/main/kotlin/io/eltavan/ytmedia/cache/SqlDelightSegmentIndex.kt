/*
 * Persists MediaHeader segment metadata through SQLDelight queries and rebuilds headers from rows.
 * Time and byte ranges are stored with inclusive ends, so save subtracts one and toHeader adds it
 * back. Download times come from the injected clock.
 */
package io.eltavan.ytmedia.cache

import app.cash.sqldelight.db.SqlDriver
import io.eltavan.ytmedia.db.SegmentDatabase
import io.eltavan.ytmedia.db.SegmentQueries
import io.eltavan.ytmedia.sabr.MediaHeader

class SqlDelightSegmentIndex(
  driver: SqlDriver,
  private val now: () -> Long,
  private val retentionMillis: Long = 30L * 24 * 60 * 60 * 1000,
) : SegmentIndex {
  private val queries: SegmentQueries = SegmentDatabase(driver).segmentQueries

  override fun save(header: MediaHeader) {
    // Missing start or duration become 0, so a header with neither is stored as startTimeMs 0,
    // endTimeMs -1.
    val startMs = header.startMs ?: 0L
    val endMs = startMs + (header.durationMs ?: 0L) - 1L
    queries.save(
      itag = header.itag,
      contentLastModified = header.lmt,
      segmentIndex = header.segmentIndex,
      xtags = header.xtag,
      videoId = header.videoId,
      startTimeMs = startMs,
      endTimeMs = endMs,
      startRange = header.startRange,
      endRange = header.startRange + header.contentLength - 1, // 含端
      downloadTimeMs = now(),
    )
  }

  /**
   * Matching rules live in the SQL. executeAsOneOrNull gives null when no row matches and throws
   * when more than one does.
   */
  override fun findByStartTime(
    itag: Int,
    lmt: Long,
    playerMs: Long,
  ): MediaHeader? =
    queries
      .findByStartTime(
        itag = itag,
        contentLastModified = lmt,
        startTimeMs = playerMs,
        mapper = ::toHeader,
      ).executeAsOneOrNull()

  override fun findBySegmentIndex(
    itag: Int,
    lmt: Long,
    seg: Int,
  ): MediaHeader? =
    queries
      .findBySegmentIndex(
        itag = itag,
        contentLastModified = lmt,
        segmentIndex = seg.toLong(),
        mapper = ::toHeader,
      ).executeAsOneOrNull()

  override fun findByByteOffset(
    itag: Int,
    lmt: Long,
    byteIndex: Long,
  ): MediaHeader? =
    queries
      .findByByteOffset(
        itag = itag,
        contentLastModified = lmt,
        startRange = byteIndex,
        mapper = ::toHeader,
      ).executeAsOneOrNull()

  override fun markDownloadTime(
    itag: Int,
    lmt: Long,
  ) {
    // Stamps the current clock value; the markDownloadTime query decides which rows change.
    queries.markDownloadTime(now(), itag, lmt)
  }

  override fun putFormatInit(
    itag: Int,
    lmt: Long,
    bytes: ByteArray,
  ) {
    queries.putFormatInit(
      itag = itag,
      contentLastModified = lmt,
      formatInit = bytes,
    )
  }

  override fun formatInit(
    itag: Int,
    lmt: Long,
  ): ByteArray? =
    queries
      .formatInit(
        itag = itag,
        contentLastModified = lmt,
      ).executeAsOneOrNull()

  @Suppress("LongParameterList")
  private fun toHeader(
    itag: Long,
    lmt: Long,
    segIndex: Long,
    xtags: String,
    vid: String,
    startMs: Long,
    endMs: Long,
    rStart: Long,
    rEnd: Long,
    @Suppress("UNUSED_PARAMETER") downloadTime: Long,
  ): MediaHeader {
    // Segment index 0 counts as the init segment, so its time fields come back null and the stored
    // 0/-1 are ignored. Otherwise inclusive ends turn back into lengths: startMs 1000, endMs 5999
    // gives durationMs 5000; rStart 0, rEnd 99 gives contentLength 100.
    val isInit = segIndex == 0L
    // headerId is not stored, so rebuilt headers always carry 0.
    return MediaHeader(
      headerId = 0,
      videoId = vid,
      itag = itag.toInt(),
      lmt = lmt,
      xtag = xtags,
      startRange = rStart,
      isInitSeg = isInit,
      segmentIndex = segIndex.toInt(),
      startMs = if (isInit) null else startMs,
      durationMs = if (isInit) null else (endMs - startMs + 1),
      contentLength = rEnd - rStart + 1,
    )
  }
}
