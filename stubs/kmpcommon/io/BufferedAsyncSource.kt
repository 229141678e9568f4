// Stand-in for kmpcommon's BufferedAsyncSource (the maker's own common library, which no registry
// serves): only the members this project calls.
package kmpcommon.io

import java.io.EOFException
import okio.Buffer

/** Buffers an [AsyncSource]: [require] pulls bytes into [buffer], which callers read from. */
class BufferedAsyncSource(private val source: AsyncSource) {
  val buffer = Buffer()

  /** Waits until [buffer] holds at least [byteCount] bytes; throws [EOFException] if the source ends first. */
  suspend fun require(byteCount: Long) {
    while (buffer.size < byteCount) {
      if (source.read(buffer, 8192L) == -1L) throw EOFException("source ended before $byteCount bytes")
    }
  }
}
