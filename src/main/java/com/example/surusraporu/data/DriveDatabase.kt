/*
 * Defines the Room database for the drives table at schema version 1 and lazily builds one shared
 * instance, with Converters registered for JSON fields.
 */
package com.example.surusraporu.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [DriveEntry::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class DriveDatabase : RoomDatabase() {
    abstract fun driveDao(): DriveDao

    companion object {
        @Volatile
        private var INSTANCE: DriveDatabase? = null

        fun getDatabase(context: Context): DriveDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another caller may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    DriveDatabase::class.java,
                    "drive_database"
                )
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
