/*
 * Stores segment rows and per-format init bytes through raw SQL on a SqlDriver, exposing them the
 * way generated query classes do. Writes (save, markDownloadTime, putFormatInit) execute
 * immediately. Lookups return ExecutableQuery objects whose SQL runs only when the caller executes
 * them. Every lookup is built by query(), and the three segment finders share findSegment,
 * differing only in the WHERE condition. The tables must already exist, created by
 * SegmentDatabase.Schema from the companion's SQL. The positional VALUES bindings and the cursor
 * indexes both rely on the column order declared in those CREATE statements.
 */
package io.eltavan.ytmedia.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/** Maps one `segment` row, in column order, to a value. */
typealias SegmentMapper<T> = (
  itag: Long,
  contentLastModified: Long,
  segmentIndex: Long,
  xtags: String,
  videoId: String,
  startTimeMs: Long,
  endTimeMs: Long,
  startRange: Long,
  endRange: Long,
  downloadTimeMs: Long,
) -> T

/**
 * The queries of [SegmentDatabase], written by hand in the shape SqlDelight generates. Segments are
 * keyed by (itag, lmt, segment index); their time and byte ranges have inclusive ends.
 */
class SegmentQueries(private val driver: SqlDriver) {
  /** Inserts the segment, or replaces the row of the same format and index. */
  @Suppress("LongParameterList")
  fun save(
    itag: Int,
    contentLastModified: Long,
    segmentIndex: Int,
    xtags: String,
    videoId: String,
    startTimeMs: Long,
    endTimeMs: Long,
    startRange: Long,
    endRange: Long,
    downloadTimeMs: Long,
  ) {
    // Bindings follow SEGMENT_TABLE's column order, since VALUES names no columns. INSERT OR
    // REPLACE swaps out any row with the same (itag, content_last_modified, segment_index), so
    // saving a segment again updates its ranges.
    driver.execute(null, "INSERT OR REPLACE INTO segment VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 10) {
      bindLong(0, itag.toLong())
      bindLong(1, contentLastModified)
      bindLong(2, segmentIndex.toLong())
      bindString(3, xtags)
      bindString(4, videoId)
      bindLong(5, startTimeMs)
      bindLong(6, endTimeMs)
      bindLong(7, startRange)
      bindLong(8, endRange)
      bindLong(9, downloadTimeMs)
    }
  }

  /** The segment whose time range holds [startTimeMs]. */
  fun <T : Any> findByStartTime(
    itag: Int,
    contentLastModified: Long,
    startTimeMs: Long,
    mapper: SegmentMapper<T>,
  ): ExecutableQuery<T> = findSegment("? BETWEEN start_time_ms AND end_time_ms", itag, contentLastModified, startTimeMs, mapper)

  /**
   * An exact match on segment index, so index 0 finds the init segment's row.
   */
  fun <T : Any> findBySegmentIndex(
    itag: Int,
    contentLastModified: Long,
    segmentIndex: Long,
    mapper: SegmentMapper<T>,
  ): ExecutableQuery<T> = findSegment("segment_index = ?", itag, contentLastModified, segmentIndex, mapper)

  /** The segment whose byte range holds [startRange]. */
  fun <T : Any> findByByteOffset(
    itag: Int,
    contentLastModified: Long,
    startRange: Long,
    mapper: SegmentMapper<T>,
  ): ExecutableQuery<T> = findSegment("? BETWEEN start_range AND end_range", itag, contentLastModified, startRange, mapper)

  /** Sets the download time of every segment of the format. */
  fun markDownloadTime(downloadTimeMs: Long, itag: Int, contentLastModified: Long) {
    // The WHERE clause has no segment index, so one call stamps all rows of the format. A format
    // with no rows changes nothing and raises no error.
    driver.execute(null, "UPDATE segment SET download_time_ms = ? WHERE itag = ? AND content_last_modified = ?", 3) {
      bindLong(0, downloadTimeMs)
      bindLong(1, itag.toLong())
      bindLong(2, contentLastModified)
    }
  }

  /** Stores the format's init bytes, replacing any earlier ones. */
  fun putFormatInit(itag: Int, contentLastModified: Long, formatInit: ByteArray) {
    // The primary key is (itag, content_last_modified), so a second put for a format replaces the
    // first one's bytes.
    driver.execute(null, "INSERT OR REPLACE INTO format_init VALUES (?, ?, ?)", 3) {
      bindLong(0, itag.toLong())
      bindLong(1, contentLastModified)
      bindBytes(2, formatInit)
    }
  }

  /**
   * A format without stored init bytes gives an empty result. The column is NOT NULL, so the !!
   * holds for every row that exists.
   */
  fun formatInit(itag: Int, contentLastModified: Long): ExecutableQuery<ByteArray> =
    query("SELECT format_init FROM format_init WHERE itag = ? AND content_last_modified = ?", 2, { it.getBytes(0)!! }) {
      bindLong(0, itag.toLong())
      bindLong(1, contentLastModified)
    }

  /**
   * Placeholders bind in order: itag, lmt, then the one ? inside condition, so condition must hold
   * exactly one. BETWEEN includes both ends: a row with times 1000..1999 matches 1999 but not
   * 2000. When ranges of two rows overlap, LIMIT 1 leaves the pick of row to SQLite. The mapper
   * reads cursor columns 0..9 in SELECT * order.
   */
  private fun <T : Any> findSegment(
    condition: String,
    itag: Int,
    contentLastModified: Long,
    value: Long,
    mapper: SegmentMapper<T>,
  ): ExecutableQuery<T> =
    query("SELECT * FROM segment WHERE itag = ? AND content_last_modified = ? AND $condition LIMIT 1", 3, { c ->
      mapper(
        c.getLong(0)!!, c.getLong(1)!!, c.getLong(2)!!, c.getString(3)!!, c.getString(4)!!,
        c.getLong(5)!!, c.getLong(6)!!, c.getLong(7)!!, c.getLong(8)!!, c.getLong(9)!!,
      )
    }) {
      bindLong(0, itag.toLong())
      bindLong(1, contentLastModified)
      bindLong(2, value)
    }

  /**
   * The parameters count must equal the number of binds made by binders. ExecutableQuery supplies
   * the cursor handling (one row, list, or none) through the mapper it passes to execute.
   */
  private fun <T : Any> query(
    sql: String,
    parameters: Int,
    mapper: (SqlCursor) -> T,
    binders: SqlPreparedStatement.() -> Unit,
  ): ExecutableQuery<T> = object : ExecutableQuery<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
      driver.executeQuery(null, sql, mapper, parameters, binders)
  }

  internal companion object {
    /**
     * There is no IF NOT EXISTS, so this runs only through Schema.create on a new file; running it
     * against an existing file would fail.
     */
    const val SEGMENT_TABLE = """
      CREATE TABLE segment (
        itag INTEGER NOT NULL,
        content_last_modified INTEGER NOT NULL,
        segment_index INTEGER NOT NULL,
        xtags TEXT NOT NULL,
        video_id TEXT NOT NULL,
        start_time_ms INTEGER NOT NULL,
        end_time_ms INTEGER NOT NULL,
        start_range INTEGER NOT NULL,
        end_range INTEGER NOT NULL,
        download_time_ms INTEGER NOT NULL,
        PRIMARY KEY (itag, content_last_modified, segment_index)
      )"""

    const val FORMAT_INIT_TABLE = """
      CREATE TABLE format_init (
        itag INTEGER NOT NULL,
        content_last_modified INTEGER NOT NULL,
        format_init BLOB NOT NULL,
        PRIMARY KEY (itag, content_last_modified)
      )"""
  }
}
