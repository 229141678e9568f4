/*
 * Tests that SabrCacheTee passes a UMP response through byte for byte while capturing segments and
 * format init into the cache and logging control parts. ChunkedSource feeds 7-byte reads, so parts
 * split across reads, and drain pulls 50 bytes at a time. Every test compares the drained output
 * with the input before checking what reached the cache, the log and the storage-fault callback.
 */
package io.eltavan.ytmedia

import io.eltavan.ytmedia.cache.MediaCache
import io.eltavan.ytmedia.cache.isMediaCacheStorageFault
import io.eltavan.ytmedia.cache.openMediaCache
import io.eltavan.ytmedia.proto.ProtoWriter
import io.eltavan.ytmedia.proxy.SabrCacheTee
import io.eltavan.ytmedia.ump.writeUmpPart
import io.eltavan.ytmedia.ump.writeUmpPartHeader
import kmpcommon.log.Logger
import okio.Buffer
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.buffer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SabrCacheTeeTest {
  @TempDir
  lateinit var dir: java.nio.file.Path

  /**
   * logged gathers Logger lines and faults gathers what onStorageFault receives; both are shared
   * by the tests that follow.
   */
  private val logged = mutableListOf<String>()
  private val faults = mutableListOf<Throwable>()

  private fun tee(response: ByteArray, cache: MediaCache) =
    SabrCacheTee(ChunkedSource(response), cache, Logger("test") { logged += it }, verbose = false) { faults += it }

  @Test
  fun `segments, format init and control parts are teed into the cache`() {
    val cache = openMediaCache(dir.toOkioPath())
    val fim = ProtoWriter().message(2, ProtoWriter().varint(1, ITAG.toLong()).varint(2, LMT))
    // Segments 1 and 2 cover bytes 0..299 and 300..499, followed by part 44 (error type and code)
    // and part 58 (status 3).
    val response = Buffer().writeUmpPart(42, fim).segment(1, 1, 0L, 300).segment(2, 2, 300L, 200)
      .writeUmpPart(44, ProtoWriter().bytes(1, "sabr.malformed".encodeToByteArray()).varint(2, 3L))
      .writeUmpPart(58, ProtoWriter().varint(1, 3L)).readByteArray()

    assertArrayEquals(response, drain(tee(response, cache)))
    val second = cache.index.findBySegmentIndex(ITAG, LMT, 2)!!
    // Segment 2's times come from its header: start 2 × 1000 ms, with a duration of 1000 ms.
    assertEquals(listOf(300L, 200L, 2000L, 1000L), listOf(second.startRange, second.contentLength, second.startMs, second.durationMs))
    val bytes = cache.blobs.read(second.cacheKey, 300L, 200L)!!.buffer().use { it.readByteArray() }
    assertArrayEquals(bytesAt(300L, 200), bytes)
    assertEquals(500L, cache.blobs.totalSize())
    assertArrayEquals(Buffer().also { fim.writeTo(it) }.readByteArray(), cache.index.formatInit(ITAG, LMT))
    assertTrue(logged.any { "type=sabr.malformed code=3" in it }, "$logged")
    assertTrue(logged.any { "stream-protection-status=3" in it }, "$logged")
  }

  @Test
  fun `bad framing stops capture and aborts open fills while every byte still flows`() {
    // Unopened id sends a MEDIA part for header id 9, which no MEDIA_HEADER opened. Short and
    // overrun cases send 60 and 140 of 100 declared bytes. Duplicate header opens id 2 again while
    // it is still open, after segment 1 completed cleanly.
    val framings = mapOf(
      "unopened id" to Buffer().writeUmpPartHeader(21, 2L).writeByte(9).writeByte(0),
      "short segment" to Buffer().segment(1, 1, 0L, 100, sent = 60),
      "overrun" to Buffer().segment(1, 1, 0L, 100, sent = 140),
      "duplicate header" to Buffer().segment(1, 1, 0L, 100).mediaHeader(2, 2, 100L, 100).segment(2, 3, 200L, 100),
    )
    for ((name, framing) in framings) {
      // Each case uses its own subdirectory, so totals from one case don't carry into the next.
      val cache = openMediaCache(dir.toOkioPath() / name)
      // A sound segment after the fault must not be captured either.
      val response = framing.segment(7, 7, 700L, 100).readByteArray()
      assertArrayEquals(response, drain(tee(response, cache)), name)
      // Only the duplicate-header case finished a segment, id 1's 100 bytes, before the fault.
      val captured = if (name == "duplicate header") 100L else 0L
      assertEquals(captured, cache.blobs.totalSize(), name)
      // removeAll is true only if a matching line was logged, and it clears those lines for the
      // next case.
      assertTrue(logged.removeAll { "sabr-fill disabled" in it }, name)
    }
  }

  @Test
  fun `a storage fault reaches onStorageFault`() {
    val cache = openMediaCache(dir.toOkioPath())
    // A plain file where the format's span directory belongs.
    FileSystem.SYSTEM.write(dir.toOkioPath() / header(1, 0L, 100L).cacheKey) {}
    val response = Buffer().segment(1, 1, 0L, 100).readByteArray()

    assertArrayEquals(response, drain(tee(response, cache)))
    assertTrue(faults.single().isMediaCacheStorageFault())
  }
}
