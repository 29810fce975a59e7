/*
 * Implements the Room database for a single `drives` table and hands out one shared DAO for it.
 * Room calls the open delegate to create, drop and validate that table's schema. On each open, the
 * delegate registers the invalidation tracker on the connection so observers of `drives` hear
 * about changes. Validation builds the expected column set and compares it with the schema read
 * from the connection, failing with both printed on a mismatch. There are no type converters of
 * its own, no auto-migrations and no foreign keys or indices.
 */
package com.example.surusraporu.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class DriveDatabase_Impl : DriveDatabase() {
  /**
   * The DAO is built on the first driveDao() call and the same instance is returned afterwards;
   * Kotlin's default lazy is synchronized, so concurrent first calls still get one instance.
   */
  private val _driveDao: Lazy<DriveDao> = lazy {
    DriveDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1; the first hash must equal the one that createAllTables writes into
    // room_master_table, or Room treats the stored schema as different.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "38bca1cc1fc6545aae081bf131d7cdd8", "e6f6865a225202717ea0e8c47dca127f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Boolean hadPhoneCall is stored as INTEGER, and routePoints is a TEXT column, so the
        // route list must be turned into text before it is written.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `drives` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `distance` REAL NOT NULL, `averageSpeed` REAL NOT NULL, `maxSpeed` REAL NOT NULL, `musicDuration` INTEGER NOT NULL, `hadPhoneCall` INTEGER NOT NULL, `hardBrakingCount` INTEGER NOT NULL, `routePoints` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Room keeps its identity hash in row 42, and INSERT OR REPLACE keeps that to a single row
        // even if creation runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '38bca1cc1fc6545aae081bf131d7cdd8')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the entity table is dropped; room_master_table stays in place.
        connection.execSQL("DROP TABLE IF EXISTS `drives`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Without this registration, changes to `drives` would not reach the invalidation tracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // In each Column, true means NOT NULL and the number is the position in the primary key,
        // so only id (1) is part of the key and every other column is 0.
        val _columnsDrives: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDrives.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrives.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrives.put("endTime", TableInfo.Column("endTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrives.put("distance", TableInfo.Column("distance", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrives.put("averageSpeed", TableInfo.Column("averageSpeed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrives.put("maxSpeed", TableInfo.Column("maxSpeed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrives.put("musicDuration", TableInfo.Column("musicDuration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrives.put("hadPhoneCall", TableInfo.Column("hadPhoneCall", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrives.put("hardBrakingCount", TableInfo.Column("hardBrakingCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrives.put("routePoints", TableInfo.Column("routePoints", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDrives: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDrives: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDrives: TableInfo =
            TableInfo("drives", _columnsDrives, _foreignKeysDrives, _indicesDrives)
        // The live schema is read from the connection and compared with the expected columns,
        // foreign keys and indices; any difference returns false along with both descriptions.
        val _existingDrives: TableInfo = read(connection, "drives")
        if (!_infoDrives.equals(_existingDrives)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |drives(com.example.surusraporu.data.DriveEntry).
              | Expected:
              |""".trimMargin() + _infoDrives + """
              |
              | Found:
              |""".trimMargin() + _existingDrives)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Only `drives` is watched, with no shadow tables or views mapping onto it.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "drives")
  }

  public override fun clearAllTables() {
    // Deletes the rows of `drives` only; the flag is false, which matches the empty foreign-key
    // set above.
    super.performClear(false, "drives")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Converters needed by the DAO are reported under DriveDao's class, so Room can check that
    // they were supplied.
    _typeConvertersMap.put(DriveDao::class, DriveDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty, because no auto-migration specs are declared at version 1.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Gives back the lazily built DAO, so every caller shares one instance.
   */
  public override fun driveDao(): DriveDao = _driveDao.value
}
