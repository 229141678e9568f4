/*
 * Saves segment metadata, then walks the segment's byte range with cachedLength, opening one
 * GapWriter per uncached hole for SegmentFill.
 */
package io.eltavan.ytmedia.cache

import io.eltavan.ytmedia.sabr.MediaHeader

class MediaCache internal constructor(
  val blobs: MediaBlobCache,
  val index: SegmentIndex,
  val stats: CacheStats?,
) {
  /**
   * 先把 header metadata 存進 index，再為該 segment 的未快取區間開啟 [SegmentFill]。
   * 寫入 fill.sink 的字節中，落在 gap 內的會寫進 cache，已快取區間的字節直接跳過。
   */
  fun openSegmentFill(header: MediaHeader): SegmentFill {
    index.save(header)
    return openGapFill(header.cacheKey, header.startRange, header.contentLength)
  }

  private fun openGapFill(
    key: String,
    start: Long,
    length: Long,
  ): SegmentFill {
    val gaps = mutableListOf<GapWriter>()
    var pos = start
    val end = start + length
    while (pos < end) {
      val cached = blobs.cachedLength(key, pos, end - pos)
      when {
        cached > 0 -> {
          pos += cached
        }

        // A zero answer ends the scan, so bytes from pos to end get no writer and the routing sink
        // drops them.
        cached == 0L -> {
          break
        }

        else -> {
          // Example: start 0, length 100, cachedLength -40 at 0 opens a writer for [0,40) and
          // resumes the scan at 40.
          val hole = -cached
          val w = blobs.writer(key, pos, hole)
          gaps += GapWriter(pos, pos + hole, w)
          pos += hole
        }
      }
    }
    return SegmentFill(start, gaps)
  }
}
