/*
 * Implements DriveDao against a RoomDatabase by preparing SQL statements directly and mapping
 * result columns onto DriveEntry or DriveSummary. Writes go through one insert adapter run inside
 * performSuspending. Reads are wrapped in createFlow over the drives table, so each query body
 * runs again whenever that table is written. The route list crosses the SQLite boundary as JSON
 * text through the shared Converters instance, on both the bind and the read path. Every read
 * prepares its statement inside the flow block and closes it in finally, even when mapping throws.
 */
package com.example.surusraporu.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class DriveDao_Impl(
  __db: RoomDatabase,
) : DriveDao {
  /**
   * Database whose connections run every statement here; assigned once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Binds a DriveEntry to the ten-column INSERT; built once in init and reused for every
   * insertDrive call.
   */
  private val __insertAdapterOfDriveEntry: EntityInsertAdapter<DriveEntry>

  /**
   * Turns routePoints into JSON text and back; Converters has no fields, so this one instance
   * serves every bind and every read.
   */
  private val __converters: Converters = Converters()

  init {
    this.__db = __db
    this.__insertAdapterOfDriveEntry = object : EntityInsertAdapter<DriveEntry>() {
      // nullif(?, 0) sends NULL instead of an id of 0, leaving the key to the table; a nonzero id
      // is stored as given, and OR ABORT aborts the statement on a constraint conflict instead of
      // replacing a row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `drives` (`id`,`startTime`,`endTime`,`distance`,`averageSpeed`,`maxSpeed`,`musicDuration`,`hadPhoneCall`,`hardBrakingCount`,`routePoints`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes are 1-based and follow the column list in createQuery; adding or
      // reordering a column means changing both together.
      protected override fun bind(statement: SQLiteStatement, entity: DriveEntry) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.startTime)
        statement.bindLong(3, entity.endTime)
        statement.bindDouble(4, entity.distance)
        statement.bindDouble(5, entity.averageSpeed)
        statement.bindDouble(6, entity.maxSpeed)
        statement.bindLong(7, entity.musicDuration)
        // SQLite has no boolean type, so hadPhoneCall is stored as 1 or 0; the read paths treat
        // any nonzero value as true.
        val _tmp: Int = if (entity.hadPhoneCall) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindLong(9, entity.hardBrakingCount.toLong())
        // The whole route is stored in one text column, e.g. two points become a two-element JSON
        // array.
        val _tmp_1: String = __converters.fromList(entity.routePoints)
        statement.bindText(10, _tmp_1)
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction, so a failing insert, such as an
   * OR ABORT conflict, throws from this suspend call with nothing written.
   */
  public override suspend fun insertDrive(drive: DriveEntry): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfDriveEntry.insert(_connection, drive)
  }

  public override fun getAllDrives(): Flow<List<DriveEntry>> {
    val _sql: String = "SELECT * FROM drives ORDER BY startTime DESC"
    // The block runs when the flow is collected and again after each write to drives, emitting a
    // fresh list every time; false means the block is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("drives")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are located by name in the SELECT * result, so table column order does not
        // matter; a missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDistance: Int = getColumnIndexOrThrow(_stmt, "distance")
        val _columnIndexOfAverageSpeed: Int = getColumnIndexOrThrow(_stmt, "averageSpeed")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfMusicDuration: Int = getColumnIndexOrThrow(_stmt, "musicDuration")
        val _columnIndexOfHadPhoneCall: Int = getColumnIndexOrThrow(_stmt, "hadPhoneCall")
        val _columnIndexOfHardBrakingCount: Int = getColumnIndexOrThrow(_stmt, "hardBrakingCount")
        val _columnIndexOfRoutePoints: Int = getColumnIndexOrThrow(_stmt, "routePoints")
        val _result: MutableList<DriveEntry> = mutableListOf()
        // Each step() advances one row; an empty table ends the loop at once and the flow emits an
        // empty list.
        while (_stmt.step()) {
          val _item: DriveEntry
          val _tmpId: Int
          // id is read as a Long and narrowed to the Int field of DriveEntry.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpDistance: Double
          _tmpDistance = _stmt.getDouble(_columnIndexOfDistance)
          val _tmpAverageSpeed: Double
          _tmpAverageSpeed = _stmt.getDouble(_columnIndexOfAverageSpeed)
          val _tmpMaxSpeed: Double
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed)
          val _tmpMusicDuration: Long
          _tmpMusicDuration = _stmt.getLong(_columnIndexOfMusicDuration)
          val _tmpHadPhoneCall: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHadPhoneCall).toInt()
          // Inverse of the 1/0 binding: any nonzero stored value reads as true.
          _tmpHadPhoneCall = _tmp != 0
          val _tmpHardBrakingCount: Int
          _tmpHardBrakingCount = _stmt.getLong(_columnIndexOfHardBrakingCount).toInt()
          val _tmpRoutePoints: List<LatLngData>
          val _tmp_1: String
          // getText returns the stored JSON, which fromString parses back into the list of points.
          _tmp_1 = _stmt.getText(_columnIndexOfRoutePoints)
          _tmpRoutePoints = __converters.fromString(_tmp_1)
          // Arguments are positional and must follow the DriveEntry constructor's parameter order.
          _item = DriveEntry(_tmpId,_tmpStartTime,_tmpEndTime,_tmpDistance,_tmpAverageSpeed,_tmpMaxSpeed,_tmpMusicDuration,_tmpHadPhoneCall,_tmpHardBrakingCount,_tmpRoutePoints)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if a column lookup or JSON parse throws,
        // before the exception reaches the collector.
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping as getAllDrives, filtered only by a lower bound on startTime.
   */
  public override fun getDrivesForDay(startOfDay: Long): Flow<List<DriveEntry>> {
    val _sql: String = "SELECT * FROM drives WHERE startTime >= ?"
    return createFlow(__db, false, arrayOf("drives")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding happens inside the flow block, so every re-run after a table write binds the
        // same startOfDay again.
        _stmt.bindLong(_argIndex, startOfDay)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDistance: Int = getColumnIndexOrThrow(_stmt, "distance")
        val _columnIndexOfAverageSpeed: Int = getColumnIndexOrThrow(_stmt, "averageSpeed")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfMusicDuration: Int = getColumnIndexOrThrow(_stmt, "musicDuration")
        val _columnIndexOfHadPhoneCall: Int = getColumnIndexOrThrow(_stmt, "hadPhoneCall")
        val _columnIndexOfHardBrakingCount: Int = getColumnIndexOrThrow(_stmt, "hardBrakingCount")
        val _columnIndexOfRoutePoints: Int = getColumnIndexOrThrow(_stmt, "routePoints")
        val _result: MutableList<DriveEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: DriveEntry
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpDistance: Double
          _tmpDistance = _stmt.getDouble(_columnIndexOfDistance)
          val _tmpAverageSpeed: Double
          _tmpAverageSpeed = _stmt.getDouble(_columnIndexOfAverageSpeed)
          val _tmpMaxSpeed: Double
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed)
          val _tmpMusicDuration: Long
          _tmpMusicDuration = _stmt.getLong(_columnIndexOfMusicDuration)
          val _tmpHadPhoneCall: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHadPhoneCall).toInt()
          _tmpHadPhoneCall = _tmp != 0
          val _tmpHardBrakingCount: Int
          _tmpHardBrakingCount = _stmt.getLong(_columnIndexOfHardBrakingCount).toInt()
          val _tmpRoutePoints: List<LatLngData>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfRoutePoints)
          _tmpRoutePoints = __converters.fromString(_tmp_1)
          _item = DriveEntry(_tmpId,_tmpStartTime,_tmpEndTime,_tmpDistance,_tmpAverageSpeed,_tmpMaxSpeed,_tmpMusicDuration,_tmpHadPhoneCall,_tmpHardBrakingCount,_tmpRoutePoints)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both bounds are inclusive: a drive starting exactly at endTime is returned, and if startTime
   * is greater than endTime the list is empty.
   */
  public override fun getDrivesInRange(startTime: Long, endTime: Long): Flow<List<DriveEntry>> {
    val _sql: String =
        "SELECT * FROM drives WHERE startTime >= ? AND startTime <= ? ORDER BY startTime DESC"
    return createFlow(__db, false, arrayOf("drives")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startTime)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endTime)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDistance: Int = getColumnIndexOrThrow(_stmt, "distance")
        val _columnIndexOfAverageSpeed: Int = getColumnIndexOrThrow(_stmt, "averageSpeed")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfMusicDuration: Int = getColumnIndexOrThrow(_stmt, "musicDuration")
        val _columnIndexOfHadPhoneCall: Int = getColumnIndexOrThrow(_stmt, "hadPhoneCall")
        val _columnIndexOfHardBrakingCount: Int = getColumnIndexOrThrow(_stmt, "hardBrakingCount")
        val _columnIndexOfRoutePoints: Int = getColumnIndexOrThrow(_stmt, "routePoints")
        val _result: MutableList<DriveEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: DriveEntry
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpDistance: Double
          _tmpDistance = _stmt.getDouble(_columnIndexOfDistance)
          val _tmpAverageSpeed: Double
          _tmpAverageSpeed = _stmt.getDouble(_columnIndexOfAverageSpeed)
          val _tmpMaxSpeed: Double
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed)
          val _tmpMusicDuration: Long
          _tmpMusicDuration = _stmt.getLong(_columnIndexOfMusicDuration)
          val _tmpHadPhoneCall: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHadPhoneCall).toInt()
          _tmpHadPhoneCall = _tmp != 0
          val _tmpHardBrakingCount: Int
          _tmpHardBrakingCount = _stmt.getLong(_columnIndexOfHardBrakingCount).toInt()
          val _tmpRoutePoints: List<LatLngData>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfRoutePoints)
          _tmpRoutePoints = __converters.fromString(_tmp_1)
          _item = DriveEntry(_tmpId,_tmpStartTime,_tmpEndTime,_tmpDistance,_tmpAverageSpeed,_tmpMaxSpeed,_tmpMusicDuration,_tmpHadPhoneCall,_tmpHardBrakingCount,_tmpRoutePoints)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Aggregates in SQL instead of loading rows; COALESCE turns the NULL sums of an empty range into
   * 0, so a window with no drives yields (0, 0.0, 0, 0).
   */
  public override fun getSummaryInRange(startTime: Long, endTime: Long): Flow<DriveSummary> {
    val _sql: String = """
        SELECT COUNT(*) AS driveCount,
               COALESCE(SUM(distance), 0) AS totalDistance,
               COALESCE(SUM(endTime - startTime), 0) AS totalDurationMs,
               COALESCE(SUM(musicDuration), 0) AS totalMusicMs
        FROM drives
        WHERE startTime >= ? AND startTime <= ?
    """
    // Re-emits a new summary after each write to drives, so totals follow inserts without another
    // call.
    return createFlow(__db, false, arrayOf("drives")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startTime)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endTime)
        // The aliased columns are read by fixed position 0 to 3, matching the SELECT list order,
        // not by name lookup.
        val _columnIndexOfDriveCount: Int = 0
        val _columnIndexOfTotalDistance: Int = 1
        val _columnIndexOfTotalDurationMs: Int = 2
        val _columnIndexOfTotalMusicMs: Int = 3
        val _result: DriveSummary
        // An aggregate with no GROUP BY returns exactly one row even when nothing matches, so this
        // branch is the normal path.
        if (_stmt.step()) {
          val _tmpDriveCount: Int
          _tmpDriveCount = _stmt.getLong(_columnIndexOfDriveCount).toInt()
          val _tmpTotalDistance: Double
          _tmpTotalDistance = _stmt.getDouble(_columnIndexOfTotalDistance)
          val _tmpTotalDurationMs: Long
          // Sum of endTime - startTime per drive; e.g. drives of 10 and 25 minutes give 600000 +
          // 1500000 = 2100000 ms.
          _tmpTotalDurationMs = _stmt.getLong(_columnIndexOfTotalDurationMs)
          val _tmpTotalMusicMs: Long
          _tmpTotalMusicMs = _stmt.getLong(_columnIndexOfTotalMusicMs)
          _result = DriveSummary(_tmpDriveCount,_tmpTotalDistance,_tmpTotalDurationMs,_tmpTotalMusicMs)
        } else {
          // Reached only if step() finds no row; the exception is thrown inside the flow, and
          // finally still closes the statement.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.example.surusraporu.`data`.DriveSummary'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no converters supplied from outside, since this class creates its own Converters
     * instance.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
