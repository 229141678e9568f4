/*
 * Tests the media cache from openMediaCache. It checks that a reopened directory keeps segments
 * and spans, that segment fills write only uncached gaps and drop them on abort, and how the
 * segment index upserts and finds rows by index, time and byte with inclusive ends. It also covers
 * replacing format init bytes and stamping download times from an injected clock.
 */
package io.eltavan.ytmedia

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.eltavan.ytmedia.cache.SqlDelightSegmentIndex
import io.eltavan.ytmedia.cache.openMediaCache
import io.eltavan.ytmedia.db.SegmentDatabase
import java.util.Properties
import okio.Path.Companion.toOkioPath
import okio.buffer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MediaCacheTest {
  @TempDir
  lateinit var dir: java.nio.file.Path

  @Test
  fun `a reopened cache finds the segments and spans of an earlier run`() {
    // The fill writer's sink, commit and abort are the surface each test drives; the first cache
    // is left open when the directory is reopened.
    openMediaCache(dir.toOkioPath()).openSegmentFill(header(1, 0L, 100L)).apply {
      sink.write(bytesAt(0L, 100))
      commit()
    }
    val reopened = openMediaCache(dir.toOkioPath())
    val found = reopened.index.findBySegmentIndex(ITAG, LMT, 1)!!
    assertArrayEquals(bytesAt(0L, 100), reopened.blobs.read(found.cacheKey, 0L, 100L)!!.buffer().readByteArray())
  }

  @Test
  fun `a segment fill writes only the uncached gaps, and abort drops them`() {
    val cache = openMediaCache(dir.toOkioPath())
    // cacheKey depends only on videoId, itag and lmt, so header 0 gives the key all these segments
    // share.
    val key = header(0, 0L, 0L).cacheKey
    cache.openSegmentFill(header(2, 100L, 100L)).apply {
      sink.write(bytesAt(100L, 100))
      commit()
    }
    // Bytes 100..199 are already cached, so only the gaps 0..99 and 200..299 get written.
    // totalSize therefore ends at 300 rather than 400.
    cache.openSegmentFill(header(1, 0L, 300L)).apply {
      sink.write(bytesAt(0L, 300))
      commit()
    }
    assertEquals(300L, cache.blobs.totalSize())
    assertArrayEquals(bytesAt(0L, 300), cache.blobs.read(key, 0L, 300L)!!.buffer().readByteArray())

    cache.openSegmentFill(header(3, 300L, 50L)).apply {
      sink.write(bytesAt(300L, 50))
      abort()
    }
    // -50 means the 50 bytes from 300 are a hole: abort wrote nothing durable.
    assertEquals(-50L, cache.blobs.cachedLength(key, 300L, 50L))
    // The header is indexed before any byte arrives.
    assertEquals(300L, cache.index.findBySegmentIndex(ITAG, LMT, 3)?.startRange)
  }

  @Test
  fun `the index upserts and finds segments by index, time and byte with inclusive ends`() {
    val index = openMediaCache(dir.toOkioPath()).index
    // header(1, ...) covers times 1000..1999. The second save replaces the first, so bytes run
    // 0..149: 149 matches and 150 does not.
    index.save(header(1, 0L, 100L))
    index.save(header(1, 0L, 150L))
    assertEquals(150L, index.findByStartTime(ITAG, LMT, 1999L)?.contentLength)
    assertNull(index.findByStartTime(ITAG, LMT, 2000L))
    assertEquals(1, index.findByByteOffset(ITAG, LMT, 149L)?.segmentIndex)
    assertNull(index.findByByteOffset(ITAG, LMT, 150L))
    // A different lmt is a different format, so the same segment index misses.
    assertNull(index.findBySegmentIndex(ITAG, LMT + 1, 1))

    // An init segment with no times is saved; its null times and isInitSeg flag come back
    // unchanged.
    index.save(header(0, 0L, 40L).copy(isInitSeg = true, startMs = null, durationMs = null))
    val init = index.findBySegmentIndex(ITAG, LMT, 0)!!
    assertTrue(init.isInitSeg && init.startMs == null && init.durationMs == null)

    // With no row the result is null, and the second put replaces the first.
    assertNull(index.formatInit(ITAG, LMT))
    index.putFormatInit(ITAG, LMT, byteArrayOf(1))
    index.putFormatInit(ITAG, LMT, byteArrayOf(2, 3))
    assertArrayEquals(byteArrayOf(2, 3), index.formatInit(ITAG, LMT))
  }

  @Test
  fun `markDownloadTime stamps every segment of the format`() {
    var clock = 5L
    val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY, Properties(), SegmentDatabase.Schema)
    // The clock is read on each call: both saves stamp 5, and markDownloadTime later stamps 9.
    val index = SqlDelightSegmentIndex(driver, { clock })
    index.save(header(1, 0L, 100L))
    index.save(header(2, 100L, 100L))
    clock = 9L
    index.markDownloadTime(ITAG, LMT)
    val queries = SegmentDatabase(driver).segmentQueries
    // This reads through the raw queries, because downloadTimeMs appears only as the mapper's last
    // column.
    val times = (1L..2L).map { seg ->
      queries.findBySegmentIndex(ITAG, LMT, seg) { _, _, _, _, _, _, _, _, _, time -> time }.executeAsOne()
    }
    assertEquals(listOf(9L, 9L), times)
  }
}
