package io.eltavan.ytmedia.db

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

/**
 * The segment database, written by hand in the shape SqlDelight generates (its generator runs only
 * under Gradle): its queries, and the [Schema] that creates its tables in a new file.
 */
class SegmentDatabase(driver: SqlDriver) {
  val segmentQueries = SegmentQueries(driver)

  /** Creates the tables of [SegmentQueries]; the SQLite driver runs it when the file is new. */
  object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, SegmentQueries.SEGMENT_TABLE, 0)
      driver.execute(null, SegmentQueries.FORMAT_INIT_TABLE, 0)
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
