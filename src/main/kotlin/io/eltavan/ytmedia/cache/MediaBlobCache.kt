package io.eltavan.ytmedia.cache

interface MediaBlobCache {
  /**
   * Ranges are half-open: length bytes starting at position.
   */
  fun isCached(
    key: String,
    position: Long,
    length: Long,
  ): Boolean

  /**
   * 查詢快取狀態：
   * - 正數：[position, position+return) 連續已快取
   * - 負數：在 position 處有 -return bytes 未快取（即 hole 長度）
   */
  fun cachedLength(
    key: String,
    position: Long,
    length: Long,
  ): Long

  /**
   * A non-null result is a PinnedSource, which the caller must close.
   */
  fun read(
    key: String,
    position: Long,
    length: Long,
  ): PinnedSource?

  /**
   * 取得 [position, position+length) 區間的 BlobWriter。
   * 呼叫方把對應 bytes 寫進 writer 的 sink，之後 commit 或 abort。
   */
  fun writer(
    key: String,
    position: Long,
    length: Long,
  ): BlobWriter

  fun totalSize(): Long

  var maxSize: Long
}
