package io.eltavan.ytmedia.cache

import io.eltavan.ytmedia.sabr.MediaHeader

/**
 * Every lookup is scoped to one format, identified by itag plus lmt.
 */
interface SegmentIndex {
  /** 寫入 / 更新一個 segment 的 metadata 與 contentRange。 */
  fun save(header: MediaHeader)

  /** 依播放時間查詢 segment。 */
  fun findByStartTime(
    itag: Int,
    lmt: Long,
    playerMs: Long,
  ): MediaHeader?

  /** 依 segment index 查詢 segment。 */
  fun findBySegmentIndex(
    itag: Int,
    lmt: Long,
    seg: Int,
  ): MediaHeader?

  /** 依 byte offset 反查 segment。 */
  fun findByByteOffset(
    itag: Int,
    lmt: Long,
    byteIndex: Long,
  ): MediaHeader?

  /** 把該 format 的下載時戳刷新為現在。 */
  fun markDownloadTime(
    itag: Int,
    lmt: Long,
  )

  /**
   * Init bytes are stored per format; formatInit returns null when no row exists.
   */
  fun putFormatInit(
    itag: Int,
    lmt: Long,
    bytes: ByteArray,
  )

  fun formatInit(
    itag: Int,
    lmt: Long,
  ): ByteArray?
}
