package io.eltavan.ytmedia.ump

import io.eltavan.ytmedia.proto.ProtoWriter

import kmpcommon.io.BufferedAsyncSource

import okio.BufferedSink
import okio.BufferedSource

/**
 * UMP (Universal Media Protocol) primitives.
 *
 * Wire layout: a sequence of Parts, each prefixed with a part id (a 1–5 byte
 * "UMP varint") and a payload size (another UMP varint), followed by that many
 * payload bytes. UMP varints have an unusual prefix-cascade encoding that is
 * *not* protobuf varint and *not* ASN.1 varint:
 *
 * | first byte range | total bytes | math                                          |
 * | ---              | ---         | ---                                           |
 * | `[0, 0x7F]`      | 1           | value = byte                                  |
 * | `[0x80, 0xBF]`   | 2           | value = (b0 & 0x3F) + (64 * b1)               |
 * | `[0xC0, 0xDF]`   | 3           | value = (b0 & 0x1F) + (32 * b1) + (8192 * b2) |
 * | `[0xE0, 0xEF]`   | 4           | value = (b0 & 0x0F) + (16 * b1) + … + (1048576 * b3) |
 * | `[0xF0, 0xFF]`   | 5           | value = b1 + 256*b2 + 65536*b3 + 16777216*b4  |
 *
 * All multi-byte content after the first byte is little-endian.
 */

/**
 * Reads a UMP varint. Caller should ensure the source has at least 1 byte
 * available before calling. Throws [okio.EOFException] if the source runs out
 * mid-varint.
 */
fun BufferedSource.readUmpVarInt(): Long {
    // readByte is signed, so mask to 0..255 before comparing against the range thresholds.
    val first = readByte().toInt() and 0xFF
    return when {
        first < 0x80 -> first.toLong()

        first < 0xC0 -> {
            val b1 = readUByte().toLong()
            (first and 0x3F) + 64L * b1
        }

        first < 0xE0 -> {
            val b1 = readUByte().toLong()
            val b2 = readUByte().toLong()
            (first and 0x1F) + 32L * (b1 + 256L * b2)
        }

        first < 0xF0 -> {
            val b1 = readUByte().toLong()
            val b2 = readUByte().toLong()
            val b3 = readUByte().toLong()
            (first and 0x0F) + 16L * (b1 + 256L * (b2 + 256L * b3))
        }

        else -> {
            val b1 = readUByte().toLong()
            val b2 = readUByte().toLong()
            val b3 = readUByte().toLong()
            val b4 = readUByte().toLong()
            b1 + 256 * (b2 + 256 * (b3 + 256 * b4))
        }
    }
}

/**
 * Writes a UMP varint for a value in `[0, 2^32)`.
 */
fun <S : BufferedSink> S.writeUmpVarInt(value: Long): S {
    // Only the 1–5 byte forms exist, so anything outside [0, 2^32) has no encoding and is rejected
    // here.
    require(value in 0..0xFFFFFFFFL) { "UMP varint out of range: $value" }
    // Values of 2^31 and above become negative here, but the masks and unsigned shifts below still
    // yield the right bytes.
    val v = value.toInt()
    when {
        value < 0x80 -> writeByte(v)
        value < 0x4000 -> {
            // Example: 200 encodes as 0x88 (low 6 bits 8, tag 0x80) then 3, and decodes as 8 + 64
            // * 3 = 200.
            writeByte((v and 0x3F) or 0x80)
            writeByte((v ushr 6) and 0xFF)
        }
        value < 0x200000 -> {
            writeByte((v and 0x1F) or 0xC0)
            writeByte((v ushr 5) and 0xFF)
            writeByte((v ushr 13) and 0xFF)
        }
        value < 0x10000000 -> {
            writeByte((v and 0x0F) or 0xE0)
            writeByte((v ushr 4) and 0xFF)
            writeByte((v ushr 12) and 0xFF)
            writeByte((v ushr 20) and 0xFF)
        }
        else -> {
            // The five-byte form keeps no value bits in the first byte, and the reader drops its
            // low four bits, so 0xF0 alone is the marker.
            writeByte(0xF0)
            writeByte(v and 0xFF)
            writeByte((v ushr 8) and 0xFF)
            writeByte((v ushr 16) and 0xFF)
            writeByte((v ushr 24) and 0xFF)
        }
    }
    return this
}

/** Reads a Part header (part id varint + size varint). Source must be positioned at a Part start. */
fun BufferedSource.readUmpPartHeader(): UmpPartHeader {
    // The id comes first on the wire, then the size; the payload itself is not consumed.
    val partId = readUmpVarInt().toInt()
    val size = readUmpVarInt()
    return UmpPartHeader(partId, size)
}

/** Writes a Part header (part id varint + size varint). The payload must follow immediately. */
fun <S : BufferedSink> S.writeUmpPartHeader(partId: Int, size: Long): S {
    writeUmpVarInt(partId.toLong())
    writeUmpVarInt(size)
    return this
}

/**
 * Writes a complete Part: header sized by [ProtoWriter.size], followed by the
 * bytes of [payload].
 */
fun <S : BufferedSink> S.writeUmpPart(partId: Int, payload: ProtoWriter): S {
    // The header takes its size from payload.size, so writeTo must emit exactly that many bytes or
    // the next Part header is read at the wrong offset.
    writeUmpPartHeader(partId, payload.size)
    payload.writeTo(this)
    return this
}

/** Reads one unsigned byte (0..255). */
fun BufferedSource.readUByte(): Int = readByte().toInt() and 0xFF

// ─── BufferedAsyncSource variants ──────────────────────────────────────────
//
// Same framing, pulling bytes on demand via `require(n)`.

/** Reads one unsigned byte (0..255), waiting until it is available. */
private suspend fun BufferedAsyncSource.readUByteA(): Int {
    // This is the source's require(n), which waits for bytes to arrive, not the stdlib
    // precondition check.
    require(1L)
    return buffer.readByte().toInt() and 0xFF
}

/** Async counterpart of [readUmpVarInt]. */
suspend fun BufferedAsyncSource.readUmpVarInt(): Long {
    val first = readUByteA()
    return when {
        first < 0x80 -> first.toLong()

        first < 0xC0 -> {
            val b1 = readUByteA().toLong()
            (first and 0x3F) + 64L * b1
        }

        first < 0xE0 -> {
            val b1 = readUByteA().toLong()
            val b2 = readUByteA().toLong()
            (first and 0x1F) + 32L * (b1 + 256L * b2)
        }

        first < 0xF0 -> {
            val b1 = readUByteA().toLong()
            val b2 = readUByteA().toLong()
            val b3 = readUByteA().toLong()
            (first and 0x0F) + 16L * (b1 + 256L * (b2 + 256L * b3))
        }

        else -> {
            val b1 = readUByteA().toLong()
            val b2 = readUByteA().toLong()
            val b3 = readUByteA().toLong()
            val b4 = readUByteA().toLong()
            b1 + 256 * (b2 + 256 * (b3 + 256 * b4))
        }
    }
}

/** Async counterpart of [readUmpPartHeader]. */
suspend fun BufferedAsyncSource.readUmpPartHeader(): UmpPartHeader {
    val partId = readUmpVarInt().toInt()
    val size = readUmpVarInt()
    return UmpPartHeader(partId, size)
}

/** Pull [count] bytes and return them as a freshly-allocated array. */
suspend fun BufferedAsyncSource.readBytesFully(count: Long): ByteArray {
    // The whole count is buffered before reading, so memory grows with count.
    require(count)
    return buffer.readByteArray(count)
}

/** Discard [count] bytes from the source. */
suspend fun BufferedAsyncSource.skipFully(count: Long) {
    var remaining = count
    while (remaining > 0L) {
        // Waiting for just one byte lets each pass take whatever is buffered instead of holding
        // the full count; a count of zero or less skips the loop.
        require(1L)
        val avail = buffer.size
        val take = if (avail < remaining) avail else remaining
        buffer.skip(take)
        remaining -= take
    }
}

/**
 * Stream [count] bytes from the source to [sink] without materialising the
 * whole blob in memory, moving whatever is buffered on each pass, then flush
 * [sink].
 */
suspend fun BufferedAsyncSource.copyFully(
    sink: BufferedSink,
    count: Long,
) {
    var remaining = count
    while (remaining > 0L) {
        require(1L)
        val avail = buffer.size
        val take = if (avail < remaining) avail else remaining
        sink.write(buffer, take)
        remaining -= take
    }
    // The flush runs even when count is zero.
    sink.flush()
}
