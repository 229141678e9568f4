package io.eltavan.ytmedia.cache

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.eltavan.ytmedia.db.SegmentDatabase
import java.util.Properties
import kmpcommon.log.Logger
import okio.FileSystem
import okio.Path

/**
 * Opens the media cache kept in [dir]: span files under it, and one SQLite file there, `index.db`,
 * holding the segment index and the span index. Reopening the same directory finds what an earlier
 * run cached.
 */
fun openMediaCache(dir: Path, logger: Logger? = null): MediaCache {
  FileSystem.SYSTEM.createDirectories(dir)
  val driver = JdbcSqliteDriver("jdbc:sqlite:${dir / "index.db"}", Properties(), SegmentDatabase.Schema)
  val blobs = DiskMediaBlobCache(dir, FileSystem.SYSTEM, BlobIndex(driver), logger = logger)
  return MediaCache(blobs, SqlDelightSegmentIndex(driver, System::currentTimeMillis), stats = null)
}
