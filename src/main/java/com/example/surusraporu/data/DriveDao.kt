/*
 * Declares the Room queries over the drives table: a suspending insert and four Flow-returning
 * reads that re-emit when the table changes, three yielding rows and one a single DriveSummary
 * aggregate.
 */
package com.example.surusraporu.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DriveDao {
    @Insert
    suspend fun insertDrive(drive: DriveEntry)

    @Query("SELECT * FROM drives ORDER BY startTime DESC")
    fun getAllDrives(): Flow<List<DriveEntry>>

    /**
     * Only a lower bound: drives starting on any later day match too, and with no ORDER BY the row
     * order is not fixed.
     */
    @Query("SELECT * FROM drives WHERE startTime >= :startOfDay")
    fun getDrivesForDay(startOfDay: Long): Flow<List<DriveEntry>>
    
    @Query("SELECT * FROM drives WHERE startTime >= :startTime AND startTime <= :endTime ORDER BY startTime DESC")
    fun getDrivesInRange(startTime: Long, endTime: Long): Flow<List<DriveEntry>>

    // Aggregate sorgu - aralıktaki sürüşlerin özeti
    @Query("""
        SELECT COUNT(*) AS driveCount,
               COALESCE(SUM(distance), 0) AS totalDistance,
               COALESCE(SUM(endTime - startTime), 0) AS totalDurationMs,
               COALESCE(SUM(musicDuration), 0) AS totalMusicMs
        FROM drives
        WHERE startTime >= :startTime AND startTime <= :endTime
    """)
    fun getSummaryInRange(startTime: Long, endTime: Long): Flow<DriveSummary>
}
