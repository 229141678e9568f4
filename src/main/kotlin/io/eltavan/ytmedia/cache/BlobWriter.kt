package io.eltavan.ytmedia.cache

import okio.BufferedSink

/**
 * 輕量寫入器：呼叫方直接寫入 [sink]，再視情況 [commit] 或 [abort]。
 */
interface BlobWriter {
  val sink: BufferedSink

  fun commit()

  fun abort()
}
