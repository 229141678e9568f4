/*
 * Routing is one forward pass: pos and gi only grow, so bytes must arrive in stream order, and
 * flush and close reach every gap sink.
 */
package io.eltavan.ytmedia.cache

import okio.Buffer
import okio.Sink
import okio.Timeout

/**
 * 把單一上游 sink 的寫入 demux 到多個 gap sink。pos 從 segStart 累進；落在任一 gap 內的部分
 * 寫入該 gap sink，落在已快取區間（即不在任何 gap 裡）的部分直接 drop。
 *
 * gaps 必須按 start 升序、互不重疊。
 */
internal class GapRoutingSink(
  segStart: Long,
  private val gaps: List<GapWriter>,
) : Sink {
  private var pos = segStart
  private var gi = 0

  override fun write(
    source: Buffer,
    byteCount: Long,
  ) {
    var remaining = byteCount
    while (remaining > 0) {
      // Skip gaps already passed; sorted, disjoint gaps let gi stop at the gap holding or
      // following pos.
      while (gi < gaps.size && pos >= gaps[gi].end) gi++
      if (gi >= gaps.size) {
        source.skip(remaining)
        pos += remaining
        return
      }
      val gap = gaps[gi]
      if (pos < gap.start) {
        val skip = minOf(gap.start - pos, remaining)
        source.skip(skip)
        pos += skip
        remaining -= skip
      } else {
        // Example: gap [100,200), pos 150, remaining 80 writes 50 bytes here, and the next 30 go
        // to a later gap or are skipped.
        val w = minOf(gap.end - pos, remaining)
        gap.writer.sink.write(source, w)
        pos += w
        remaining -= w
      }
    }
  }

  override fun flush() {
    gaps.forEach { it.writer.sink.flush() }
  }

  override fun timeout(): Timeout = Timeout.NONE

  override fun close() {
    gaps.forEach { it.writer.sink.close() }
  }
}
