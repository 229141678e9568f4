package io.eltavan.ytmedia.sabr

import io.eltavan.ytmedia.proto.ProtoReader

/** Readers of the SABR control parts that are logged. */
object SabrParts {
  /** SABR_ERROR (44) as text: its type (1) and code (2). */
  fun parseErrorMessage(payload: ByteArray): String {
    val fields = ProtoReader(payload).readAllFields()
    return "type=${fields.string(1)} code=${fields.long(2)}"
  }

  /** STREAM_PROTECTION_STATUS (58): its status (1), or 0 when absent. */
  fun parseStreamProtectionStatus(payload: ByteArray): Int =
    ProtoReader(payload).readAllFields().long(1)?.toInt() ?: 0
}
