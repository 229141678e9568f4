// Stand-in for kmpcommon's AsyncSource (the maker's own common library, which no registry serves):
// only the members this project calls.
package kmpcommon.io

import okio.Buffer

/** A source of bytes that may suspend while it waits for them. */
interface AsyncSource {
  /** Appends up to [byteCount] bytes to [sink]; returns how many, or -1 at the end. */
  suspend fun read(sink: Buffer, byteCount: Long): Long

  fun close()
}
