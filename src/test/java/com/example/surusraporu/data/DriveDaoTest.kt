/*
 * Checks the drive DAO against the real Room database under Robolectric. Drives must read back
 * whole with their routes, and range summaries must add up. Concurrent first calls to
 * DriveDatabase.getDatabase must share one instance.
 */
package com.example.surusraporu.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriveDaoTest {
    private val dao = DriveDatabase.getDatabase(ApplicationProvider.getApplicationContext()).driveDao()

    @Before
    fun clear() = runBlocking(Dispatchers.IO) {
        DriveDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables()
    }

    /**
     * Every drive here lasts 600,000 ms, ten minutes.
     */
    private fun drive(start: Long, km: Double, musicMs: Long, route: List<LatLngData>) = DriveEntry(
        startTime = start, endTime = start + 600_000, distance = km, averageSpeed = 50.0, maxSpeed = 80.0,
        musicDuration = musicMs, hadPhoneCall = true, hardBrakingCount = 2, routePoints = route
    )

    @Test
    fun drivesComeBackNewestFirstWithTheirRoutes() = runBlocking {
        val older = drive(1_000_000, 5.0, 0, listOf(LatLngData(41.0, 29.0), LatLngData(41.01, 29.02)))
        val newer = drive(2_000_000, 7.5, 60_000, listOf(LatLngData(39.9, 32.8)))
        dao.insertDrive(older)
        dao.insertDrive(newer)

        val drives = dao.getAllDrives().first()
        // Ids are assigned on insert, so they are set back to 0 before comparing with what was
        // inserted; the newer drive must come first.
        assertEquals(listOf(newer, older), drives.map { it.copy(id = 0) })
    }

    @Test
    fun summaryTotalsTheRangeAndIsZeroForAnEmptyOne() = runBlocking {
        dao.insertDrive(drive(1_000_000, 5.0, 30_000, emptyList()))
        dao.insertDrive(drive(2_000_000, 7.5, 60_000, emptyList()))
        dao.insertDrive(drive(9_000_000, 100.0, 0, emptyList()))

        // Drives starting on both bounds are included: 2 drives, 5.0 + 7.5 = 12.5 km, 2 × 600,000
        // = 1,200,000 ms and 30,000 + 60,000 = 90,000 ms of music; an empty range gives zeros
        // rather than null.
        assertEquals(DriveSummary(2, 12.5, 1_200_000, 90_000), dao.getSummaryInRange(1_000_000, 2_000_000).first())
        assertEquals(DriveSummary(0, 0.0, 0, 0), dao.getSummaryInRange(3_000_000, 4_000_000).first())
    }

    @Test
    fun callsRacingForTheFirstDatabaseGetTheSameOne() {
        // INSTANCE is emptied through reflection so both threads must build a database, and it is
        // restored afterwards.
        val field = DriveDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        val saved = field.get(null)
        field.set(null, null)
        val found = arrayOfNulls<DriveDatabase>(2)
        val threads = List(2) { i -> Thread { found[i] = DriveDatabase.getDatabase(ApplicationProvider.getApplicationContext()) } }
        // Both threads find no database and wait for the lock together.
        synchronized(DriveDatabase) {
            threads.forEach { it.start() }
            // Spins until both threads are BLOCKED on the monitor held here; leaving the block
            // lets them race.
            while (threads.any { it.state != Thread.State.BLOCKED }) Thread.sleep(1)
        }
        threads.forEach { it.join() }
        field.set(null, saved)
        // toSet closes a shared instance only once and closes both if they differ.
        found.toSet().forEach { it?.close() }
        assertSame(found[0], found[1])
    }
}
