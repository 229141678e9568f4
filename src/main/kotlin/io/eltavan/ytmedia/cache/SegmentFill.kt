package io.eltavan.ytmedia.cache

import okio.BufferedSink
import okio.buffer

/**
 * 一個正在進行中的 cache fill。生命週期：
 *   [MediaCache.openSegmentFill] -> [sink].push pieces -> [commit] / [abort]
 *
 * 寫入 sink 的字節中，落在 gap 內的會寫進 cache，已快取區間的字節直接跳過；
 * commit 時先 flush sink，再 commit 每個 gap writer。
 */
class SegmentFill internal constructor(
  segStart: Long,
  private val gaps: List<GapWriter>,
) {
  val sink: BufferedSink = GapRoutingSink(segStart, gaps).buffer()

  fun commit() {
    // Flush first so bytes still buffered reach the gap writers before they commit.
    sink.flush()
    gaps.forEach { it.writer.commit() }
  }

  fun abort() {
    // The sink is not flushed here, so buffered bytes are discarded with the writers.
    gaps.forEach { it.writer.abort() }
  }
}
