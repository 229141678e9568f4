package io.eltavan.ytmedia.cache

import io.eltavan.ytmedia.sabr.MediaHeader

/**
 * Result of a cache check for a stream.
 *
 * Tells the caller what is available for a stream.
 */
sealed class CheckResult {
  /**
   * Nothing in the cache for this stream.
   */
  data object Miss : CheckResult()

  /**
   * The cache has [bufferedPosMs] of data from position 0.
   */
  class Buffered(val bufferedPosMs: Long) : CheckResult() {
    /** True when the buffered prefix covers nearly the entire stream. */
    fun reachesEnd(endMs: Long): Boolean = endMs > 0L && bufferedPosMs >= endMs - 1_000L
  }

  /**
   * The buffered [segments] cover [0..bufferedPosMs].
   */
  class Cached(val bufferedPosMs: Long, val segments: List<MediaHeader>) : CheckResult()
}
