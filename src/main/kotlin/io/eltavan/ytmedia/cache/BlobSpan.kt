package io.eltavan.ytmedia.cache

/**
 * One sealed span row: [len] bytes of [key] from [start]; [end] is exclusive.
 */
internal data class BlobSpan(
  val key: String,
  val start: Long,
  val len: Long,
) {
  val end: Long get() = start + len
}
