/*
 * Runs as a foreground location service that records drives. It combines GPS fixes,
 * linear-acceleration readings and music playback broadcasts into one drive summary. A drive
 * starts only when the notification's start action is pending and the next accurate fix arrives.
 * It ends on the stop action, after an inactivity timeout, or when the service is destroyed. On
 * end, the collected points are analysed and a DriveEntry is stored only if distance, duration,
 * displacement and speed checks all pass. The per-drive fields are shared by the sensor listener,
 * the broadcast receiver and the location callback, and are gated by isTrackingDrive.
 */
package com.example.surusraporu.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.telephony.TelephonyManager

import androidx.core.app.NotificationCompat

import com.example.surusraporu.TimeConstants
import com.example.surusraporu.data.DriveDao
import com.example.surusraporu.data.DriveDatabase
import com.example.surusraporu.data.DriveEntry
import com.example.surusraporu.data.LatLngData
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LocationService : Service(), SensorEventListener {
    companion object {
        /**
         * Compared against the magnitude of the whole acceleration vector, so a strong reading in
         * any direction counts, not only deceleration.
         */
        private const val BRAKING_THRESHOLD = 9.0f // Approx 0.9g
        /**
         * Minimum gap between counted events: three seconds of readings above the threshold count
         * at 0 ms and again once more than 2000 ms have passed.
         */
        private const val COOLDOWN_MS = 2000L

        const val ACTION_START_DRIVE = "com.example.surusraporu.START_DRIVE"
        const val ACTION_STOP_DRIVE = "com.example.surusraporu.STOP_DRIVE"
        const val ACTION_GROOVE_PLAYBACK = "com.example.surusraporu.GROOVE_PLAYBACK"

        /**
         * Speed in km/h that analyzeDrive treats as vehicle movement, both for the reliable
         * maximum and for the moving ratio.
         */
        private const val VEHICLE_SPEED_KMH = 25.0

        /**
         * Kept in the companion so other code can observe tracking state without binding to the
         * service; it outlives a single service instance, which is why onCreate resets it.
         */
        private val _isTracking = MutableStateFlow(false)
        val isTracking: StateFlow<Boolean> = _isTracking.asStateFlow()
    }

    private lateinit var sensorManager: SensorManager
    private var accelerometer: Sensor? = null
    private var lastBrakingTime: Long = 0
    private var hardBrakingCount: Int = 0

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private lateinit var driveDao: DriveDao
    private lateinit var telephonyManager: TelephonyManager

    /**
     * Gates sensor counting, music accumulation, which branch processLocation takes, and which
     * action button the notification shows.
     */
    private var isTrackingDrive = false
    private var currentDriveStartTime: Long? = null
    private var lastLocation: Location? = null
    /**
     * Wall-clock time when the last accepted fix arrived; used only for the derived-speed fallback
     * in processLocation.
     */
    private var lastLocationTime: Long = 0L
    /**
     * Last time the speed exceeded 10 km/h, which drives the inactivity timeout.
     */
    private var lastMovingTime: Long = 0L
    /**
     * Declared as var because endCurrentDrive replaces it with a fresh list after taking a
     * snapshot.
     */
    private var drivePoints = mutableListOf<Location>()
    private var totalMusicDuration = 0L
    private var phoneCallDetected = false
    /**
     * A start request is deferred until the next fix that passes the accuracy check, so every
     * drive begins at a known location.
     */
    private var pendingManualStart = false

    private var isGroovePlaying = false
    private var groovePlaybackStart = 0L

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Reacts only to state changes, so repeated "playing" broadcasts do not restart the timer.
     * Playing time is added only while a drive is tracked. For example, play at 1000 ms and stop
     * at 61000 ms during a drive adds 60000 ms.
     */
    private val grooveReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != ACTION_GROOVE_PLAYBACK) return

            val isPlaying = intent.getBooleanExtra("is_playing", false)
            val currentTime = System.currentTimeMillis()

            if (isPlaying && !isGroovePlaying) {
                groovePlaybackStart = currentTime
                isGroovePlaying = true
            } else if (!isPlaying && isGroovePlaying) {
                if (isTrackingDrive && groovePlaybackStart > 0) {
                    totalMusicDuration += (currentTime - groovePlaybackStart)
                }
                isGroovePlaying = false
            }
        }
    }

    /**
     * START only raises the pending flag; processLocation actually starts the drive. STOP ends
     * immediately. START_STICKY asks the system to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_DRIVE -> {
                if (!isTrackingDrive) {
                    pendingManualStart = true
                    updateNotification("Sürüş başlatılıyor...")
                }
            }
            ACTION_STOP_DRIVE -> endCurrentDrive()
        }
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // Resets the shared flow, because a previous instance may have left it true.
        _isTracking.value = false
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        driveDao = DriveDatabase.getDatabase(this).driveDao()
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        // Events keep arriving while no drive is tracked, but onSensorChanged discards them.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)

        val filter = IntentFilter(ACTION_GROOVE_PLAYBACK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(grooveReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(grooveReceiver, filter)
        }

        // Order matters: the channel must exist before the foreground notification is posted, and
        // locationCallback is lateinit, so it must be set up before updates are requested.
        createNotificationChannel()
        startServiceInForeground()
        setupLocationCallback()
        startLocationUpdates()
    }

    /**
     * Uses notification id 1, the same id as updateNotification, so later updates replace this
     * notification rather than adding new ones.
     */
    private fun startServiceInForeground() {
        val notification = createNotification("Sürüş takibi hazır")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(1, notification)
        }
    }

    /**
     * Example: the values (6, 6, 3) give sqrt(81) = 9.0, which is not above 9.0 and so is not
     * counted.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (!isTrackingDrive) return
        if (event?.sensor?.type == Sensor.TYPE_LINEAR_ACCELERATION) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]

            val magnitude = sqrt(x * x + y * y + z * z)
            val currentTime = System.currentTimeMillis()

            // Sert fren tespiti
            if (magnitude > BRAKING_THRESHOLD && (currentTime - lastBrakingTime) > COOLDOWN_MS) {
                hardBrakingCount++
                lastBrakingTime = currentTime
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Result of analyzeDrive; both speeds are in km/h.
     */
    private data class DriveQuality(
        val isRealDrive: Boolean,
        val reliableMaxSpeed: Double,
        val reliableAvgSpeed: Double
    )

    private fun setupLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                for (location in result.locations) {
                    processLocation(location)
                }
            }
        }
    }

    /**
     * Called on the main looper for each fix in a batch. It drops inaccurate fixes, turns a
     * pending start into a new drive, and while tracking derives speed, checks inactivity and
     * samples call state.
     */
    private fun processLocation(location: Location) {
        val currentTime = System.currentTimeMillis()

        // KRİTİK: Konum doğruluğu 40 metreden kötüyse tamamen görmezden gel
        if (!location.hasAccuracy() || location.accuracy > 40f) return

        // The starting fix becomes the first point. The early return keeps it from being added a
        // second time below.
        if (pendingManualStart && !isTrackingDrive) {
            startNewDrive(location)
            pendingManualStart = false
            return
        }

        if (isTrackingDrive) {
            drivePoints.add(location)

            // Example: a reported speed of 5 m/s gives 18 km/h. The fallback uses arrival times:
            // 150 m over 15 s gives 36 km/h.
            val speedKmH = when {
                // 1. GPS hız veriyorsa kullan
                location.hasSpeed() -> location.speed * 3.6

                // 2. Speed yoksa ancak ÖNCEKİ konum varsa hız hesapla
                lastLocation != null -> {
                    val distance = location.distanceTo(lastLocation!!)
                    val timeDiffSeconds = (currentTime - lastLocationTime) / 1000.0
                    if (timeDiffSeconds > 0) (distance / timeDiffSeconds) * 3.6 else 0.0
                }

                // 3. İlk konum: hız bilinemez, sıfır kabul et
                else -> 0.0
            }

            // Stored after the speed is derived, so the fallback always compares against the
            // previous fix.
            lastLocation = location
            lastLocationTime = currentTime

            // Fixes at 10 km/h or below do not refresh lastMovingTime.
            if (speedKmH > 10) lastMovingTime = currentTime

            // 2 dakika hareketsiz kalınırsa sürüş biter
            if (lastMovingTime > 0 && (currentTime - lastMovingTime) > TimeConstants.INACTIVITY_TIMEOUT_MS) {
                // startNewDrive sets lastMovingTime, so a drive that never exceeds 10 km/h still
                // times out measured from its start.
                endCurrentDrive()
                return
            }

            try {
                // Any call state other than idle during a drive sets the flag for the rest of that
                // drive. A SecurityException leaves the flag unchanged.
                if (telephonyManager.callState != TelephonyManager.CALL_STATE_IDLE) phoneCallDetected = true
            } catch (e: SecurityException) {}
        } else {
            // While idle, the latest fix is still kept as a reference point.
            lastLocation = location
            lastLocationTime = currentTime
        }
    }

    /**
     * Unlike processLocation, this uses each fix's own time. It applies a stricter 25 m accuracy
     * filter, builds per-segment speeds, smooths them, then derives a reliable maximum, an average
     * and a moving ratio.
     */
    private fun analyzeDrive(points: List<Location>): DriveQuality {
        // Çok yüksek GPS gürültüsünü filtrele (25m eşiği)
        val cleanPoints = points.filter { it.hasAccuracy() && it.accuracy <= 25f }
        // Fewer than five clean points is treated as not a drive.
        if (cleanPoints.size < 5) return DriveQuality(false, 0.0, 0.0)

        val rawSpeeds = mutableListOf<Double>()
        for (i in 1 until cleanPoints.size) {
            val d = cleanPoints[i-1].distanceTo(cleanPoints[i])
            val t = (cleanPoints[i].time - cleanPoints[i-1].time) / 1000.0
            // Segments shorter than 0.5 s or longer than 30 s are skipped, because their speeds
            // are unreliable or stretched.
            if (t in 0.5..30.0) rawSpeeds.add((d / t) * 3.6)
        }
        // Requiring four raw speeds guarantees at least two smoothing windows.
        if (rawSpeeds.size < 4) return DriveQuality(false, 0.0, 0.0)

        // 1. 3'lük hareketli ortalama penceresi
        val smoothedSpeeds = rawSpeeds.windowed(3, 1, false) { it.average() }
        // With partial windows disabled, n speeds yield n-2 averages, so this check only guards
        // the general case.
        if (smoothedSpeeds.isEmpty()) return DriveQuality(false, 0.0, 0.0)

        // 2. Maksimum hızı güvenilir hesapla: Tepedeki %5'lik dilimi atla (spike koruması)
        val sorted = smoothedSpeeds.sorted()
        // Picks the value at the 95% position. With 50 values the index is 47, the third-highest.
        // With 10 values the index is 9, the maximum itself.
        val reliableMaxSpeed = sorted[(sorted.size * 0.95).toInt().coerceAtMost(sorted.size - 1)]

        // Averages all windows, stationary ones included, so stops lower the stored average speed.
        val avgSpeed = smoothedSpeeds.average()

        // 3. Hareketli aralık oranı: Hızın 25 km/h üzerine çıktığı pencere yüzdesine bakıyoruz.
        val movingCount = smoothedSpeeds.count { it > VEHICLE_SPEED_KMH }
        // Example: 6 of 20 windows above 25 km/h gives 0.3.
        val movingRatio = movingCount.toDouble() / smoothedSpeeds.size

        // 4. Gerçek sürüş kriteri:
        //    - Güvenilir max hız 25 km/h üzerinde olmalı
        //    - Pencerelerin en az %15'i harekette olmalı
        val isRealDrive = reliableMaxSpeed > VEHICLE_SPEED_KMH && movingRatio >= 0.15
        // Example: reliable max 48 km/h and ratio 0.3 passes; reliable max 48 km/h with ratio 0.1
        // fails.
        return DriveQuality(isRealDrive, reliableMaxSpeed, avgSpeed)
    }

    /**
     * Resets every per-drive counter. The flag is set before the notification update so that the
     * stop action is shown.
     */
    private fun startNewDrive(startLocation: Location) {
        val currentTime = System.currentTimeMillis()
        isTrackingDrive = true
        _isTracking.value = true
        currentDriveStartTime = currentTime
        lastMovingTime = currentTime
        drivePoints.clear()
        drivePoints.add(startLocation)
        totalMusicDuration = 0L
        phoneCallDetected = false
        hardBrakingCount = 0
        lastBrakingTime = 0
        // Music already playing when the drive starts is counted from now, not from when it began.
        if (isGroovePlaying) groovePlaybackStart = currentTime
        updateNotification("Sürüş kaydediliyor...")
    }

    /**
     * Does nothing when no drive has started. Music time is closed off at the end time so the
     * saved total includes current playback.
     */
    private fun endCurrentDrive() {
        val startTime = currentDriveStartTime ?: return
        val endTime = System.currentTimeMillis()
        if (isGroovePlaying && groovePlaybackStart > 0) {
            totalMusicDuration += (endTime - groovePlaybackStart)
            groovePlaybackStart = endTime
        }
        // Takes snapshots before resetting state, so the background save works on fixed values
        // even if a new drive starts on the main thread.
        val pointsCopy = drivePoints.toList()
        val musicDurationCopy = totalMusicDuration
        val phoneCallCopy = phoneCallDetected
        val braking = hardBrakingCount
        isTrackingDrive = false
        _isTracking.value = false
        currentDriveStartTime = null
        drivePoints = mutableListOf()

        serviceScope.launch {
            val dist = calculateTotalDistance(pointsCopy)
            // Integer division truncates: 90 s gives 1 minute, 59 s gives 0 and fails the check
            // below.
            val durationMin = (endTime - startTime) / TimeConstants.MINUTE_MS
            // The farthest straight-line distance from the first point. A round trip still passes
            // if it went more than 300 m away.
            val maxDisplacement = pointsCopy.maxOfOrNull { it.distanceTo(pointsCopy.first()) } ?: 0f
            val quality = analyzeDrive(pointsCopy)
            
            // All four conditions must hold; otherwise nothing is stored, but the notification is
            // still reset below.
            if (dist > 0.5 && durationMin >= 1 && maxDisplacement > 300f && quality.isRealDrive) {
                val drive = DriveEntry(
                    startTime = startTime, endTime = endTime, distance = dist,
                    averageSpeed = quality.reliableAvgSpeed, maxSpeed = quality.reliableMaxSpeed, 
                    musicDuration = musicDurationCopy,
                    hadPhoneCall = phoneCallCopy, hardBrakingCount = braking,
                    routePoints = pointsCopy.map { LatLngData(it.latitude, it.longitude) }
                )
                driveDao.insertDrive(drive)
            }
            // Switches to Main to post the notification after the save; the flag is already false,
            // so the start action is shown.
            withContext(Dispatchers.Main) { updateNotification("Sürüş takibi hazır") }
        }
    }

    /**
     * Returns kilometres. For 0 or 1 point the loop range is empty and the result is 0.0.
     */
    private fun calculateTotalDistance(points: List<Location>): Double {
        var d = 0.0
        for (i in 0 until points.size - 1) d += points[i].distanceTo(points[i+1])
        return d / 1000.0
    }

    /**
     * Fixes are delivered on the main looper, so processLocation runs on the main thread.
     */
    private fun startLocationUpdates() {
        // priority = PRIORITY_HIGH_ACCURACY
        // interval = 15 saniye
        // minUpdateInterval = 10 saniye
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, TimeConstants.LOCATION_UPDATE_INTERVAL_MS)
            .setMinUpdateIntervalMillis(TimeConstants.LOCATION_MIN_UPDATE_INTERVAL_MS)
            .setWaitForAccurateLocation(false) // Doğru konumu beklemeden örneklem al
            .build()
        try {
            fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        } catch (e: SecurityException) { stopSelf() }
    }

    /**
     * The channel id must match the id used in createNotification.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("drive_tracking", "Sürüş Takibi", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    /**
     * The single action button reflects isTrackingDrive at build time. Separate request codes keep
     * the start and stop PendingIntents apart.
     */
    private fun createNotification(content: String): Notification {
        val stopIntent = Intent(this, LocationService::class.java).apply { action = ACTION_STOP_DRIVE }
        val stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val startIntent = Intent(this, LocationService::class.java).apply { action = ACTION_START_DRIVE }
        val startPendingIntent = PendingIntent.getService(this, 1, startIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(this, "drive_tracking")
            .setContentTitle("Sürüş Raporu")
            .setContentText(content)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
        if (isTrackingDrive) builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Sürüşü Bitir", stopPendingIntent)
        else builder.addAction(android.R.drawable.ic_media_play, "Sürüşü Başlat", startPendingIntent)
        return builder.build()
    }

    /**
     * Rebuilds the whole notification, so the action button follows the current tracking state.
     */
    fun updateNotification(content: String) {
        val notification = createNotification(content)
        getSystemService(NotificationManager::class.java).notify(1, notification)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Snapshots any drive still in progress, stops updates, then saves synchronously before the
     * scope is cancelled. The checks match endCurrentDrive except that there is no minimum
     * duration.
     */
    override fun onDestroy() {
        sensorManager.unregisterListener(this)
        try { unregisterReceiver(grooveReceiver) } catch(e: Exception) {}
        var finishedPoints: List<Location>? = null
        var finishedStartTime: Long? = null
        var finishedMusicDuration: Long = 0L
        var finishedHasPhoneCall = false
        var finishedHardBrakingCount = 0

        if (isTrackingDrive) {
            val startTime = currentDriveStartTime
            if (startTime != null) {
                val endTime = System.currentTimeMillis()
                if (isGroovePlaying && groovePlaybackStart > 0) totalMusicDuration += (endTime - groovePlaybackStart)
                finishedPoints = drivePoints.toList()
                finishedStartTime = startTime
                finishedMusicDuration = totalMusicDuration
                finishedHasPhoneCall = phoneCallDetected
                finishedHardBrakingCount = hardBrakingCount
            }
        }
        // The snapshot above was taken before this call, so later steps use only the captured
        // values.
        super.onDestroy()
        fusedLocationClient.removeLocationUpdates(locationCallback)
        finishedPoints?.let { points ->
            finishedStartTime?.let { startTime ->
                val endTime = System.currentTimeMillis()
                // Servis kapanırken devam eden sürüşü kaydet
                runBlocking {
                    val distance = calculateTotalDistance(points)
                    val maxDisplacement = points.maxOfOrNull { it.distanceTo(points.first()) } ?: 0f
                    val quality = analyzeDrive(points)
                    if (distance > 0.5 && maxDisplacement > 300f && quality.isRealDrive) {
                        driveDao.insertDrive(DriveEntry(startTime = startTime, endTime = endTime, distance = distance, 
                            averageSpeed = quality.reliableAvgSpeed, maxSpeed = quality.reliableMaxSpeed, 
                            musicDuration = finishedMusicDuration,
                            hadPhoneCall = finishedHasPhoneCall, hardBrakingCount = finishedHardBrakingCount, 
                            routePoints = points.map { LatLngData(it.latitude, it.longitude) }))
                    }
                }
            }
        }
        // Cancels any coroutines still running in the scope.
        serviceScope.cancel()
    }
}
