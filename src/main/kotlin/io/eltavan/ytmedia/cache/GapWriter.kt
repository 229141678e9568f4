package io.eltavan.ytmedia.cache

/**
 * The writer for one uncached gap [start, end) of a segment.
 */
internal class GapWriter(
  val start: Long,
  val end: Long,
  val writer: BlobWriter,
)
