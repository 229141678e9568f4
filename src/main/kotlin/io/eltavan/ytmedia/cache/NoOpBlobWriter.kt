/*
 * Accepts writes and stores nothing; the blackhole sink discards every byte and commit/abort are
 * no-ops.
 */
package io.eltavan.ytmedia.cache

import okio.BufferedSink
import okio.blackholeSink
import okio.buffer

/**
 * 不寫入任何東西的 writer：sink 丟棄所有寫入；commit/abort 不動 cache。
 */
internal class NoOpBlobWriter : BlobWriter {
  override val sink: BufferedSink = blackholeSink().buffer()

  override fun commit() = Unit

  override fun abort() = Unit
}
