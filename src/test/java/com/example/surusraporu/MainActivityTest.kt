/*
 * Launches MainActivity under Robolectric and checks what App shows through the Compose semantics
 * tree. Each test starts from an empty database, stores drives directly through the DAO and
 * launches the activity. It then waits for text built from the collected database Flows, since
 * those answers arrive asynchronously. Permissions are granted on the application shadow before
 * launch, and the services the app starts are read back from that shadow in the order they were
 * started.
 */
package com.example.surusraporu

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.surusraporu.data.DriveDatabase
import com.example.surusraporu.data.DriveEntry
import com.example.surusraporu.service.LocationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class MainActivityTest {
    // Effects run on the main thread, as on a phone, so the database's answers reach the screen.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Rows are wiped before each test so counts start from zero; the work runs on Dispatchers.IO,
     * off the main thread.
     */
    @Before
    fun clear() = runBlocking(Dispatchers.IO) { DriveDatabase.getDatabase(app).clearAllTables() }

    /**
     * Every saved drive lasts 30 minutes, which is where each 30 dk in the expected text comes
     * from.
     */
    private fun saveDrive(start: Long, km: Double) = runBlocking {
        DriveDatabase.getDatabase(app).driveDao().insertDrive(DriveEntry(
            startTime = start, endTime = start + 30 * TimeConstants.MINUTE_MS, distance = km, averageSpeed = 40.0,
            maxSpeed = 70.0, musicDuration = 0, hadPhoneCall = false, hardBrakingCount = 1, routePoints = emptyList()
        ))
    }

    /**
     * Polls for up to 5,000 ms for any node containing the text, since database answers reach the
     * screen later than the launch.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun filtersListTheirDrivesAndSummary() {
        val now = System.currentTimeMillis()
        saveDrive(now, 12.5)
        // Ten days old, so only Tümü shows it.
        saveDrive(now - 10 * TimeConstants.DAY_MS, 30.0)
        ActivityScenario.launch(MainActivity::class.java)

        // Bugün is the starting filter, so only today's 12.5 km drive counts.
        waitForText("1 sürüş · 12.5 km · 30 dk")
        compose.onNodeWithText("12.5 km · 30 dk").assertIsDisplayed()
        compose.onNodeWithText("30.0 km · 30 dk").assertDoesNotExist()

        compose.onNodeWithText("Tümü").performClick()
        // Under Tümü both drives count: 12.5 + 30.0 = 42.5 km and 2 × 30 minutes = 1 sa 0 dk.
        waitForText("2 sürüş · 42.5 km · 1 sa 0 dk")
        compose.onNodeWithText("30.0 km · 30 dk").assertIsDisplayed()
    }

    @Test
    fun withLocationGrantedStartsTheServiceAndTheButtonStartsADrive() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        // The first started service comes from the permission effect; the button's start is the
        // next one read.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        compose.onNodeWithText("Sürüşü Başlat").performClick()
        assertEquals(LocationService.ACTION_START_DRIVE, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun withoutLocationAsksForItAndStartsNoService() {
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
        compose.onNodeWithText("Sürüş takibi için konum izni gerekli.").assertIsDisplayed()
        // Without the grant, locationGranted stays false, so no service is started.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    @Config(instrumentedPackages = ["com.example.surusraporu"])
    fun filterWindowMovesOnEveryRefreshInterval() {
        // The drive starts five minutes ahead of the clock, so at launch the last-seven-days
        // window, which ends at now, leaves it out.
        saveDrive(ShadowSystem.currentTimeMillis() + 5 * TimeConstants.MINUTE_MS, 12.5)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Son 7 gün").performClick()
        waitForText("0 sürüş")

        // Instrumenting the app package puts App's clock on Robolectric's time, so idling the main
        // looper for one interval runs the refresh delay and sets a later now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TimeConstants.FILTER_REFRESH_INTERVAL_MS))
        waitForText("1 sürüş")
    }
}
