package io.eltavan.ytmedia.proto

import okio.Buffer
import okio.BufferedSink

/**
 * Builds one protobuf message field by field; [size] and [writeTo] frame it, as a UMP part's
 * payload for example.
 */
class ProtoWriter {
  private val buffer = Buffer()

  /** The encoded length in bytes. */
  val size: Long get() = buffer.size

  /** Writes the encoded message; the writer keeps it. */
  fun writeTo(sink: BufferedSink) {
    sink.write(buffer.snapshot())
  }

  fun varint(field: Int, value: Long): ProtoWriter = apply {
    tag(field, 0)
    writeVarint(value)
  }

  fun bytes(field: Int, value: ByteArray): ProtoWriter = apply {
    tag(field, 2)
    writeVarint(value.size.toLong())
    buffer.write(value)
  }

  fun message(field: Int, value: ProtoWriter): ProtoWriter = apply {
    tag(field, 2)
    writeVarint(value.size)
    value.writeTo(buffer)
  }

  private fun tag(field: Int, wireType: Int) = writeVarint((field.toLong() shl 3) or wireType.toLong())

  private fun writeVarint(value: Long) {
    var v = value
    while (v and 0x7FL.inv() != 0L) {
      buffer.writeByte(((v and 0x7FL) or 0x80L).toInt())
      v = v ushr 7
    }
    buffer.writeByte(v.toInt())
  }
}
