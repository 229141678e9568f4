/*
 * Round-trips the UMP framing and protobuf helpers through in-memory okio buffers and a suspending
 * BufferedAsyncSource. Varints, part headers and whole parts are written with the write helpers,
 * then read back with the read helpers. The async test checks that each read waits for more bytes
 * and throws EOFException when the input ends mid-value.
 */
package io.eltavan.ytmedia

import io.eltavan.ytmedia.proto.ProtoReader
import io.eltavan.ytmedia.proto.ProtoWriter
import io.eltavan.ytmedia.ump.UmpPartHeader
import io.eltavan.ytmedia.ump.copyFully
import io.eltavan.ytmedia.ump.readBytesFully
import io.eltavan.ytmedia.ump.readUByte
import io.eltavan.ytmedia.ump.readUmpPartHeader
import io.eltavan.ytmedia.ump.readUmpVarInt
import io.eltavan.ytmedia.ump.skipFully
import io.eltavan.ytmedia.ump.writeUmpPart
import io.eltavan.ytmedia.ump.writeUmpPartHeader
import io.eltavan.ytmedia.ump.writeUmpVarInt
import java.io.EOFException
import kmpcommon.io.BufferedAsyncSource
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.ByteString.Companion.decodeHex
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UmpTest {
  @Test
  fun `varints of every form, part headers and parts round-trip in memory`() {
    // Each adjacent pair is the smallest and largest value of one encoded length, so i / 2 + 1
    // gives the expected size; for example 0x4000 at index 4 gives 3 bytes.
    val edges = listOf(0L, 127L, 128L, 0x3FFFL, 0x4000L, 0x1FFFFFL, 0x200000L, 0xFFFFFFFL, 0x10000000L, 0xFFFFFFFFL)
    edges.forEachIndexed { i, value ->
      val wire = Buffer().writeUmpVarInt(value)
      assertEquals(i / 2 + 1L, wire.size, "bytes for $value")
      assertEquals(value, wire.readUmpVarInt())
    }
    // Accepted values run from 0 to 0xFFFFFFFF, and anything outside that range is rejected.
    assertThrows<IllegalArgumentException> { Buffer().writeUmpVarInt(-1L) }
    assertThrows<IllegalArgumentException> { Buffer().writeUmpVarInt(0x100000000L) }

    val part = Buffer().writeUmpPart(300, ProtoWriter().varint(1, 7L).bytes(2, "x".encodeToByteArray()))
    // The payload is 5 bytes: 2 for field 1 (tag and varint 7) and 3 for field 2 (tag, length 1,
    // "x").
    assertEquals(UmpPartHeader(300, 5L), part.readUmpPartHeader())
    // Passing the 5-byte length keeps the reader inside this part's payload.
    val fields = ProtoReader(part, 5L).readAllFields()
    assertEquals(7L, fields.long(1))
    assertEquals("x", fields.string(2))
    // Reads back as 255 rather than a negative byte.
    assertEquals(0xFF, Buffer().writeByte(0xFF).readUByte())
  }

  @Test
  fun `async readers pull the framing across one-byte network reads`() = runBlocking {
    val wire = Buffer().writeUmpPartHeader(20000, 3L).write(byteArrayOf(1, 2, 3))
      .writeUmpPartHeader(21, 4L).write(byteArrayOf(4, 5, 6, 7)).writeUmpVarInt(0x10000000L).writeUmpVarInt(0x10000000L)
    // Dropping the final byte leaves the last varint incomplete.
    val source = BufferedAsyncSource(ChunkedSource(wire.readByteArray(wire.size - 1L), chunk = 1L))
    assertEquals(UmpPartHeader(20000, 3L), source.readUmpPartHeader())
    assertArrayEquals(byteArrayOf(1, 2, 3), source.readBytesFully(3L))
    assertEquals(UmpPartHeader(21, 4L), source.readUmpPartHeader())
    // Skips payload byte 4, so only the remaining 3 bytes are copied.
    source.skipFully(1L)
    val copied = Buffer()
    source.copyFully(copied, 3L)
    assertArrayEquals(byteArrayOf(5, 6, 7), copied.readByteArray())
    assertEquals(0x10000000L, source.readUmpVarInt())
    // The source ends one byte into the last five-byte varint.
    assertTrue(runCatching { source.readUmpVarInt() }.exceptionOrNull() is EOFException)
  }

  @Test
  fun `protobuf fields of fixed wire types are skipped and a cut message throws`() {
    // Field 1 varint 5, field 2 fixed64, field 3 fixed32, field 4 bytes "A".
    val fields = ProtoReader(("0805110102030405060708" + "1d01020304" + "220141").decodeHex().toByteArray()).readAllFields()
    // Fields 2 and 3 are only checked for being skipped cleanly.
    assertEquals(5L, fields.long(1))
    assertEquals("A", fields.string(4))
    assertThrows<EOFException> { ProtoReader("0a0541".decodeHex().toByteArray()).readAllFields() }
  }
}
