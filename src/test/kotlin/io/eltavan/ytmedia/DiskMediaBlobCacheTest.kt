/*
 * Tests the disk span cache and its SQLite span index. It covers splitting writes into files,
 * stitching reads across them, handing no-op writers to duplicate or covered regions, measuring
 * cached runs and holes, LRU eviction that skips open readers, and dropping spans whose files
 * vanished. Most tests use the blobs of openMediaCache over the temp directory; one builds the
 * cache directly with an in-memory index and a small maxSpanBytes.
 */
package io.eltavan.ytmedia

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.eltavan.ytmedia.cache.BlobIndex
import io.eltavan.ytmedia.cache.DiskMediaBlobCache
import io.eltavan.ytmedia.cache.MediaBlobCache
import io.eltavan.ytmedia.cache.NoOpBlobWriter
import io.eltavan.ytmedia.cache.openMediaCache
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.buffer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DiskMediaBlobCacheTest {
  @TempDir
  lateinit var dir: java.nio.file.Path

  /**
   * Lazy, so the cache opens only after JUnit has injected the temp directory.
   */
  private val blobs: MediaBlobCache by lazy { openMediaCache(dir.toOkioPath()).blobs }

  /**
   * The written bytes come from bytesAt, so any read can be checked against bytesAt of the same
   * range.
   */
  private fun MediaBlobCache.put(key: String, start: Long, length: Int) = writer(key, start, length.toLong()).apply {
    sink.write(bytesAt(start, length))
    commit()
  }

  private fun MediaBlobCache.readAll(key: String, start: Long, length: Long) =
    read(key, start, length)!!.buffer().use { it.readByteArray() }

  @Test
  fun `a writer rolls blocks at maxSpanBytes and a read stitches them`() {
    val root = dir.toOkioPath()
    // With maxSpanBytes 40, 100 bytes from 0 roll into spans of 40, 40 and 20, and each file is
    // named start_len.span.
    val cache = DiskMediaBlobCache(root, FileSystem.SYSTEM, BlobIndex(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)), maxSpanBytes = 40L)
    cache.put("k", 0L, 100)
    assertEquals(listOf("0_40.span", "40_40.span", "80_20.span"), FileSystem.SYSTEM.list(root / "k").map { it.name })
    // The range 10..89 crosses all three files.
    assertArrayEquals(bytesAt(10L, 80), cache.readAll("k", 10L, 80L))
    assertTrue(cache.isCached("k", 0L, 100L))
    // A length of 101 would reach byte 100, one past the last cached byte, 99.
    assertFalse(cache.isCached("k", 0L, 101L))
  }

  @Test
  fun `a region in flight or already cached gets a no-op writer`() {
    val leader = blobs.writer("k", 0L, 10L)
    // While the leader is uncommitted, the region is in flight. After commit it is cached, and so
    // is the sub-range 2..6; the range 5..14 runs past byte 9, so it gets a real writer.
    assertTrue(blobs.writer("k", 0L, 10L) is NoOpBlobWriter)
    leader.sink.write(bytesAt(0L, 10))
    leader.commit()
    assertTrue(blobs.writer("k", 0L, 10L) is NoOpBlobWriter)
    assertTrue(blobs.writer("k", 2L, 5L) is NoOpBlobWriter)
    assertFalse(blobs.writer("k", 5L, 10L) is NoOpBlobWriter)
  }

  @Test
  fun `cachedLength gives the run across overlapping spans, or the hole before the next span`() {
    blobs.put("k", 0L, 100)
    blobs.put("k", 50L, 150)
    blobs.put("k", 300L, 50)
    // Spans cover 0..99, 50..199 and 300..349. From 10 the run goes through the overlap to 199:
    // 190 bytes. From 200 the next span starts at 300, a 100-byte hole reported as -100. Asking
    // for only 50 bytes gives -50. totalSize adds span lengths (100+150+50), so the overlap is
    // counted twice.
    assertEquals(190L, blobs.cachedLength("k", 10L, 300L))
    assertEquals(-100L, blobs.cachedLength("k", 200L, 200L))
    assertEquals(-50L, blobs.cachedLength("k", 200L, 50L))
    assertEquals(300L, blobs.totalSize())
  }

  @Test
  fun `shrinking maxSize evicts the least recently used span and skips pinned ones`() {
    for (key in listOf("a", "b", "c")) blobs.put(key, 0L, 100)
    blobs.readAll("a", 0L, 100L)
    // Reading a makes b the least recently used, so shrinking to 200 evicts only b.
    blobs.maxSize = 200L
    assertEquals(listOf(true, false, true), listOf("a", "b", "c").map { blobs.isCached(it, 0L, 100L) })

    // An open reader pins c, so shrinking to 100 skips c and evicts a, even though a was read
    // last. The pinned reader still returns all of c's bytes.
    val pinned = blobs.read("c", 0L, 100L)!!.buffer()
    blobs.readAll("a", 0L, 100L)
    blobs.maxSize = 100L
    assertEquals(listOf(false, true), listOf("a", "c").map { blobs.isCached(it, 0L, 100L) })
    assertArrayEquals(bytesAt(0L, 100), pinned.readByteArray())
    pinned.close()
  }

  @Test
  fun `a span whose file is gone becomes a miss`() {
    blobs.put("k", 0L, 100)
    // The index still lists the span, but its file is gone. The read misses, and the row is
    // dropped, so totalSize falls to 0.
    FileSystem.SYSTEM.delete(dir.toOkioPath() / "k" / "0_100.span")
    assertNull(blobs.read("k", 0L, 100L))
    assertFalse(blobs.isCached("k", 0L, 100L))
    assertEquals(0L, blobs.totalSize())
  }
}
