/*
 * Checks how CheckResult.Buffered decides whether buffering reaches the end, and that a caller can
 * construct a SabrStreamSpec.
 */
package io.eltavan.ytmedia

import io.eltavan.ytmedia.cache.CheckResult
import io.eltavan.ytmedia.sabr.AdaptiveFormat
import io.eltavan.ytmedia.sabr.ClientInfo
import io.eltavan.ytmedia.sabr.SabrStreamSpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StreamCheckTest {
  @Test
  fun `a buffered prefix reaches the end within one second of it`() {
    // With 9000 ms buffered, an end of 10000 is 1000 ms away and passes. An end of 10001 is too
    // far, and 0 gives false.
    val buffered = CheckResult.Buffered(bufferedPosMs = 9_000L)
    assertEquals(listOf(true, false, false), listOf(10_000L, 10_001L, 0L).map { buffered.reachesEnd(it) })
  }

  @Test
  fun `a caller builds a stream spec`() {
    val spec = SabrStreamSpec("vid", "https://example.invalid/sabr", byteArrayOf(1), null, ClientInfo(), listOf(AdaptiveFormat()), emptyList(), null)
    assertEquals(1, spec.formats.size)
  }
}
