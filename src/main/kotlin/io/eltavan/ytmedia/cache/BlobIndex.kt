package io.eltavan.ytmedia.cache

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

/**
 * The span rows of [DiskMediaBlobCache] in SQLite. `last_used` is a counter that insert and touch
 * raise past every other row, so [lruOrder] follows use, across restarts too.
 */
internal class BlobIndex(private val driver: SqlDriver) {
  init {
    driver.execute(
      null,
      "CREATE TABLE IF NOT EXISTS blob_span (key TEXT NOT NULL, start INTEGER NOT NULL, " +
        "len INTEGER NOT NULL, last_used INTEGER NOT NULL, PRIMARY KEY (key, start, len))",
      0,
    )
  }

  fun insert(key: String, start: Long, len: Long) =
    update("INSERT OR REPLACE INTO blob_span VALUES (?, ?, ?, $NEXT_USE)", key, start, len)

  fun delete(key: String, start: Long, len: Long) =
    update("DELETE FROM blob_span WHERE key = ? AND start = ? AND len = ?", key, start, len)

  /** Marks the span as used now. */
  fun touch(key: String, start: Long, len: Long) =
    update("UPDATE blob_span SET last_used = $NEXT_USE WHERE key = ? AND start = ? AND len = ?", key, start, len)

  fun totalSize(): Long =
    driver.executeQuery(null, "SELECT COALESCE(SUM(len), 0) FROM blob_span", { cursor ->
      cursor.next()
      QueryResult.Value(cursor.getLong(0)!!)
    }, 0).value

  /** The key's spans, sorted by start. */
  fun spansForKey(key: String): List<BlobSpan> = spans("WHERE key = ? ORDER BY start", key)

  /** Every span, least recently used first. */
  fun lruOrder(): List<BlobSpan> = spans("ORDER BY last_used", null)

  private fun update(sql: String, key: String, start: Long, len: Long) {
    driver.execute(null, sql, 3) {
      bindString(0, key)
      bindLong(1, start)
      bindLong(2, len)
    }
  }

  private fun spans(clause: String, key: String?): List<BlobSpan> =
    driver.executeQuery(null, "SELECT key, start, len FROM blob_span $clause", { cursor ->
      val rows = mutableListOf<BlobSpan>()
      while (cursor.next().value) rows += BlobSpan(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!)
      QueryResult.Value(rows)
    }, if (key == null) 0 else 1) { key?.let { bindString(0, it) } }.value

  private companion object {
    /** One past the highest `last_used`: the newest use. */
    const val NEXT_USE = "(SELECT COALESCE(MAX(last_used), 0) + 1 FROM blob_span)"
  }
}
