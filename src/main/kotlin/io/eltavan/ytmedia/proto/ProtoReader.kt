package io.eltavan.ytmedia.proto

import java.net.ProtocolException
import okio.Buffer
import okio.BufferedSource

/**
 * Decodes one protobuf message of [size] bytes read from [source]. Wire types 0 (varint),
 * 1 (fixed64), 2 (length-delimited) and 5 (fixed32) are read; any other type, or a message cut
 * short, throws.
 */
class ProtoReader(
  private val source: BufferedSource,
  private val size: Long,
) {
  constructor(bytes: ByteArray) : this(Buffer().write(bytes), bytes.size.toLong())

  /** Reads the whole message and returns its fields by number. */
  fun readAllFields(): ProtoFields {
    val message = Buffer()
    source.readFully(message, size)
    val fields = mutableMapOf<Int, Any>()
    while (!message.exhausted()) {
      val tag = message.readVarint()
      val value: Any = when ((tag and 7L).toInt()) {
        0 -> message.readVarint()
        1 -> message.readLongLe()
        2 -> message.readByteArray(message.readVarint())
        5 -> message.readIntLe().toLong()
        else -> throw ProtocolException("unsupported protobuf wire type in tag $tag")
      }
      // A later value of a field replaces an earlier one, as protobuf reads scalars.
      fields[(tag ushr 3).toInt()] = value
    }
    return ProtoFields(fields)
  }

  private fun Buffer.readVarint(): Long {
    var result = 0L
    var shift = 0
    while (shift < 64) {
      val b = readByte().toInt()
      result = result or ((b and 0x7F).toLong() shl shift)
      if (b and 0x80 == 0) return result
      shift += 7
    }
    throw ProtocolException("protobuf varint longer than 10 bytes")
  }
}

/**
 * The fields of a decoded message by number: varint and fixed values are numbers,
 * length-delimited ones are bytes.
 */
class ProtoFields internal constructor(
  private val values: Map<Int, Any>,
) {
  fun long(field: Int): Long? = values[field] as? Long

  fun bytes(field: Int): ByteArray? = values[field] as? ByteArray

  fun string(field: Int): String? = bytes(field)?.decodeToString()
}

/** Decodes a length-delimited [field] as a nested message, or null when it is absent. */
fun ProtoFields.message(field: Int): ProtoFields? = bytes(field)?.let { ProtoReader(it).readAllFields() }
