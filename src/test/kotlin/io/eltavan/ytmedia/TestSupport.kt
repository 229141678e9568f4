package io.eltavan.ytmedia

import io.eltavan.ytmedia.proto.ProtoWriter
import io.eltavan.ytmedia.sabr.MediaHeader
import io.eltavan.ytmedia.ump.writeUmpPart
import io.eltavan.ytmedia.ump.writeUmpPartHeader
import kmpcommon.io.AsyncSource
import kotlinx.coroutines.runBlocking
import okio.Buffer

const val ITAG = 251
const val LMT = 1_700_000_000_000L

/** A network body over [bytes] that hands out at most [chunk] bytes a read, splitting parts. */
class ChunkedSource(bytes: ByteArray, private val chunk: Long = 7L) : AsyncSource {
  private val data = Buffer().write(bytes)

  override suspend fun read(sink: Buffer, byteCount: Long): Long =
    if (data.exhausted()) -1L else data.read(sink, minOf(chunk, byteCount))

  override fun close() = Unit
}

/** The bytes of a format at [start]; any two writes of one position agree. */
fun bytesAt(start: Long, length: Int) = ByteArray(length) { ((start + it) % 251).toByte() }

/** Segment [index]: one second long from [index] seconds, [length] bytes from [start]. */
fun header(index: Int, start: Long, length: Long) =
  MediaHeader(index, "vid", ITAG, LMT, "", start, false, index, index * 1000L, 1000L, length)

/** The MEDIA_HEADER part of segment [index] under [id]. */
fun Buffer.mediaHeader(id: Int, index: Int, start: Long, length: Int): Buffer = writeUmpPart(
  20,
  ProtoWriter().varint(1, id.toLong()).bytes(2, "vid".encodeToByteArray()).varint(3, ITAG.toLong()).varint(4, LMT)
    .varint(6, start).varint(9, index.toLong()).varint(11, index * 1000L).varint(12, 1000L).varint(14, length.toLong()),
)

/** MEDIA_HEADER + MEDIA + MEDIA_END of segment [index] under [id], with [sent] data bytes. */
fun Buffer.segment(id: Int, index: Int, start: Long, length: Int, sent: Int = length): Buffer {
  mediaHeader(id, index, start, length)
  writeUmpPartHeader(21, sent + 1L).writeByte(id).write(bytesAt(start, sent))
  return writeUmpPartHeader(22, 1L).writeByte(id)
}

/** Reads [source] to its end, then closes it; returns every byte it delivered. */
fun drain(source: AsyncSource): ByteArray = runBlocking {
  val out = Buffer()
  while (source.read(out, 50L) != -1L) Unit
  source.close()
  out.readByteArray()
}
