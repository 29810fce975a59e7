/*
 * Runs LocationService through Robolectric's ServiceController and steers it entirely from the
 * test. Actions arrive as start commands, and location fixes are made up and handed to the
 * service's private callback. Sensor events and broadcasts go through shadows, and time moves with
 * the main looper. Each fix helper advances the looper clock, the fix timestamp and the latitude
 * together, so the service sees consistent speed and distance. After a drive stops, tests poll the
 * notification until it reads ready again and then read the database.
 */
package com.example.surusraporu.service

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.example.surusraporu.data.DriveDatabase
import com.example.surusraporu.data.DriveEntry
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

/**
 * Plays Google Play services by handing fixes to the LocationCallback that the service registered.
 * The app's package is instrumented, so the service's clock is Robolectric's and moves with idleFor.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.surusraporu"])
class LocationServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
    private lateinit var controller: ServiceController<LocationService>
    private lateinit var callback: LocationCallback
    /**
     * Fix timestamps begin at a fixed value and grow by each fix's seconds, keeping step with the
     * looper time that pass moves.
     */
    private var fixTime = 1_700_000_000_000L
    /**
     * The route runs along longitude 29.0, so only latitude changes between fixes.
     */
    private var latitude = 41.0

    @Before
    fun startService() {
        runBlocking(Dispatchers.IO) { DriveDatabase.getDatabase(app).clearAllTables() }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        shadowOf(sensorManager).addSensor(accelerometer)
        controller = Robolectric.buildService(LocationService::class.java).create()
        // Reads the private callback so fixes can be handed straight to the service.
        callback = LocationService::class.java.getDeclaredField("locationCallback")
            .apply { isAccessible = true }.get(controller.get()) as LocationCallback
    }

    private fun send(action: String) {
        // Delivers the action as a start command with flags 0 and start id 1.
        controller.withIntent(Intent(app, LocationService::class.java).setAction(action)).startCommand(0, 1)
    }

    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** One fix [seconds] after the last, having moved north (or back south) at [kmh]. */
    private fun fix(kmh: Float, seconds: Long = 15, accuracy: Float = 10f, north: Boolean = true) {
        pass(seconds)
        fixTime += seconds * 1000
        // Example: 60 km/h for 15 s is 16.67 m/s × 15 = 250 m, and at 111,000 m per degree that
        // moves latitude by about 0.00225°.
        latitude += (if (north) 1 else -1) * kmh / 3.6 * seconds / 111_000.0
        val location = Location("fused").also {
            it.latitude = latitude
            it.longitude = 29.0
            it.accuracy = accuracy
            // Location speed is in m/s, so km/h is divided by 3.6.
            it.speed = kmh / 3.6f
            it.time = fixTime
        }
        callback.onLocationResult(LocationResult.create(listOf(location)))
    }

    /** Starts a drive and gives it [fixes] fixes at 60 km/h, the first of which starts it. */
    private fun drive(fixes: Int = 13) {
        send(LocationService.ACTION_START_DRIVE)
        // With 13 fixes 15 s apart the drive covers 12 intervals: 180 s and 12 × 250 m = 3 km.
        repeat(fixes) { fix(60f) }
    }

    /**
     * The service's notification is looked up under id 1.
     */
    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

    private fun text(n: Notification = notification()) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun allDrives() = runBlocking { DriveDatabase.getDatabase(app).driveDao().getAllDrives().first() }

    /** Waits for the drive that just ended to be judged (and saved or not) off the main thread. */
    private fun savedDrives(): List<DriveEntry> {
        // Polls up to 500 times, 10 ms apart, about five seconds, idling the main looper each
        // time.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (text() == "Sürüş takibi hazır") return allDrives()
            Thread.sleep(10)
        }
        throw AssertionError("the drive was never judged; notification: ${text()}")
    }

    @Test
    fun manualStartWaitsForAnAccurateFix() {
        // Before any action, the foreground notification already reads ready.
        assertEquals("Sürüş takibi hazır", text(shadowOf(controller.get()).lastForegroundNotification))
        send(LocationService.ACTION_START_DRIVE)
        // A fix with 50 m accuracy leaves the drive unstarted; the next one, at 10 m, starts it.
        fix(60f, accuracy = 50f)
        assertFalse(LocationService.isTracking.value)

        fix(60f)
        assertTrue(LocationService.isTracking.value)
        assertEquals("Sürüş kaydediliyor...", text())
        assertEquals("Sürüşü Bitir", notification().actions.single().title)
    }

    @Test
    fun stopSavesTheDriveFromItsFixes() {
        drive()
        // The first route point lies twelve 250 m steps south of the last fix.
        val first = latitude - 12 * 250 / 111_000.0
        send(LocationService.ACTION_STOP_DRIVE)
        assertFalse(LocationService.isTracking.value)

        val saved = savedDrives().single()
        assertEquals(3.0, saved.distance, 0.05)
        assertEquals(60.0, saved.averageSpeed, 1.0)
        assertEquals(60.0, saved.maxSpeed, 1.0)
        assertEquals(180_000, saved.endTime - saved.startTime)
        assertEquals(13, saved.routePoints.size)
        assertEquals(first, saved.routePoints.first().latitude, 1e-9)
        assertEquals(0L, saved.musicDuration)
        assertFalse(saved.hadPhoneCall)
        assertEquals(0, saved.hardBrakingCount)
        assertEquals("Sürüşü Başlat", notification().actions.single().title)
    }

    @Test
    fun driveFailingARuleIsNotSaved() {
        // underAMinute spans 10 intervals of 5 s = 50 s; tooSlow averages 20 km/h over 180 s;
        // neverFarFromStart alternates north and south, so no point lies more than 250 m from the
        // first.
        val underAMinute = { send(LocationService.ACTION_START_DRIVE); repeat(11) { fix(100f, seconds = 5) } }
        val tooSlow = { send(LocationService.ACTION_START_DRIVE); repeat(13) { fix(20f) } }
        val neverFarFromStart = { send(LocationService.ACTION_START_DRIVE); repeat(13) { fix(60f, north = it % 2 == 0) } }
        // One service handles all three drives in turn, and each must leave the database empty.
        for (rejected in listOf(underAMinute, tooSlow, neverFarFromStart)) {
            rejected()
            send(LocationService.ACTION_STOP_DRIVE)
            assertEquals(emptyList<DriveEntry>(), savedDrives())
        }
    }

    @Test
    fun driveEndsItselfAfterTwoMinutesWithoutSpeed() {
        drive()
        // Eight slow fixes reach 120 s after the last 60 km/h fix while tracking goes on; the
        // ninth, at 135 s, ends the drive.
        repeat(8) { fix(5f) }
        assertTrue(LocationService.isTracking.value)

        fix(5f)
        assertFalse(LocationService.isTracking.value)
        // 13 drive fixes plus 9 slow ones make 22 points, so the fix that ends the drive is kept
        // too.
        assertEquals(22, savedDrives().single().routePoints.size)
    }

    @Test
    fun hardBrakingCountsOncePerTwoSecondsDuringADrive() {
        fun jolt(magnitude: Float) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(magnitude, 0f, 0f)).build()
            )
        }
        // Timeline: a jolt before the drive is ignored; during it, a 12 counts, another 12 one
        // second later does not, a -12 three seconds after the first counts and an 8 does not,
        // giving 2.
        jolt(12f)
        drive(fixes = 6)
        jolt(12f)
        pass(1)
        jolt(12f)
        pass(2)
        jolt(-12f)
        jolt(8f)
        repeat(7) { fix(60f) }
        send(LocationService.ACTION_STOP_DRIVE)

        assertEquals(2, savedDrives().single().hardBrakingCount)
    }

    @Test
    fun musicTimeCountsOnlyWhatPlaysDuringTheDrive() {
        fun playing(isPlaying: Boolean) {
            // The broadcast carries the playing state in the is_playing extra; idling delivers it
            // to the service's receiver.
            app.sendBroadcast(Intent(LocationService.ACTION_GROOVE_PLAYBACK).putExtra("is_playing", isPlaying))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Music plays for 30 s before the starting fix, which are not counted; then 4 playing
        // intervals, 4 silent ones and 4 more playing ones give 8 × 15 s = 120,000 ms.
        playing(true)
        fix(60f)
        drive(fixes = 5)
        playing(false)
        repeat(4) { fix(60f) }
        playing(true)
        repeat(4) { fix(60f) }
        send(LocationService.ACTION_STOP_DRIVE)

        assertEquals(120_000L, savedDrives().single().musicDuration)
    }

    @Test
    fun callDuringADriveIsRecorded() {
        drive(fixes = 6)
        // The call is off-hook across a single 15 s fix and ends before the drive does.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        fix(60f)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_IDLE)
        repeat(6) { fix(60f) }
        send(LocationService.ACTION_STOP_DRIVE)

        assertTrue(savedDrives().single().hadPhoneCall)
    }

    @Test
    fun destroyMidDriveSavesItWithNoMinimumDuration() {
        send(LocationService.ACTION_START_DRIVE)
        // 11 fixes 5 s apart give a 50 s drive, which a stop would reject as under a minute.
        repeat(11) { fix(100f, seconds = 5) }
        controller.destroy()

        // The database is read straight after destroy, with no polling.
        val saved = allDrives().single()
        assertEquals(50_000, saved.endTime - saved.startTime)
    }
}
