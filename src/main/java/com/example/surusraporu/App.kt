/*
 * Ties the drive database to LocationService through one composable. A one-time permission request
 * feeds locationGranted, which gates both starting the service and the start/stop button, while
 * the service's isTracking flow picks the button's action and labels. The chosen filter index and
 * a clock value refreshed on a timer give a from/to window. That window selects one of three DAO
 * list queries and also feeds the summary query. Both Flows are collected as state, so each new
 * answer redraws the list and the summary line, and DriveCard and the private helpers at the end
 * turn stored times, distances and durations into the text shown.
 */
package com.example.surusraporu

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.surusraporu.data.DriveDatabase
import com.example.surusraporu.data.DriveEntry
import com.example.surusraporu.service.LocationService
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The index in this list is the filter value used below: 0 for today, 1 for the last seven days
 * and any other value for all drives, so the order must match the when branches.
 */
private val FILTERS = listOf("Bugün", "Son 7 gün", "Tümü")

/**
 * Uygulamanın tek ekranı: izinleri ister, konum servisini başlatır, sürüşü başlatıp bitirir ve
 * seçilen aralıktaki sürüşleri özetiyle listeler.
 */
@Composable
fun App() {
    val context = LocalContext.current
    // Held in remember so the database lookup runs once for this composition instead of on every
    // recomposition.
    val driveDao = remember { DriveDatabase.getDatabase(context).driveDao() }
    // Starts from the current grant, so a phone that already allows fine location starts the
    // service at once; the launcher callback re-reads the same single check whatever the dialog
    // returned for the other permissions.
    var locationGranted by remember { mutableStateOf(hasLocationPermission(context)) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { locationGranted = hasLocationPermission(context) }

    // Keyed on Unit, so the request runs once when the screen enters composition, even if
    // everything is already granted.
    LaunchedEffect(Unit) {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions leave it
        // out of the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        permissionLauncher.launch(permissions.toTypedArray())
    }
    // The service calls startForeground in onCreate, and a location-type foreground service needs
    // the permission first.
    LaunchedEffect(locationGranted) {
        // Keyed on locationGranted, so a grant arriving through the launcher reruns this effect;
        // while it is false nothing starts.
        if (locationGranted) {
            ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java))
        }
    }
    // isTracking is collected without an initial value, so it is read as a StateFlow and its
    // current value drives the status text and the button.
    val tracking by LocationService.isTracking.collectAsState()

    // The filter windows are worked out again every FILTER_REFRESH_INTERVAL_MS, so "Bugün" moves
    // on after midnight.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop is cancelled when App leaves composition; each write to now recomposes and so
    // recomputes from and to.
    LaunchedEffect(Unit) {
        while (true) {
            delay(TimeConstants.FILTER_REFRESH_INTERVAL_MS)
            now = System.currentTimeMillis()
        }
    }
    // rememberSaveable keeps the chosen chip across activity recreation.
    var filter by rememberSaveable { mutableIntStateOf(0) }
    // Example: at 14:30 with filter 0, from is today's local midnight and to is Long.MAX_VALUE;
    // with filter 1 the window runs from now minus seven days up to now, so a drive starting after
    // the last refresh stays out until now moves on; filter 2 spans 0 to Long.MAX_VALUE.
    val from = when (filter) {
        0 -> startOfDay(now)
        1 -> now - 7 * TimeConstants.DAY_MS
        else -> 0L
    }
    val to = if (filter == 1) now else Long.MAX_VALUE
    // Keyed on the window, so a new query Flow is built only when it changes: on each refresh for
    // filter 1, once a day for filter 0 and never for filter 2.
    val drivesFlow = remember(filter, from, to) {
        when (filter) {
            0 -> driveDao.getDrivesForDay(from)
            1 -> driveDao.getDrivesInRange(from, to)
            else -> driveDao.getAllDrives()
        }
    }
    // The summary always gets both ends of the window, while the today list passes only from to
    // its own query.
    val summaryFlow = remember(from, to) { driveDao.getSummaryInRange(from, to) }
    // The empty list and null summary stand until each query's first answer, so meanwhile the
    // empty message shows and the summary line is hidden.
    val drives by drivesFlow.collectAsState(initial = emptyList())
    val summary by summaryFlow.collectAsState(initial = null)

    MaterialTheme {
        Scaffold { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Sürüş Raporu", style = MaterialTheme.typography.headlineSmall)
                if (!locationGranted) {
                    Text("Sürüş takibi için konum izni gerekli.", color = MaterialTheme.colorScheme.error)
                }
                Text(if (tracking) "Sürüş kaydediliyor..." else "Sürüş takibi hazır")
                // The action is chosen from the tracking value at click time; the button stays
                // disabled until location is granted.
                Button(
                    enabled = locationGranted,
                    onClick = {
                        val action = if (tracking) LocationService.ACTION_STOP_DRIVE else LocationService.ACTION_START_DRIVE
                        context.startService(Intent(context, LocationService::class.java).setAction(action))
                    }
                ) { Text(if (tracking) "Sürüşü Bitir" else "Sürüşü Başlat") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FILTERS.forEachIndexed { index, label ->
                        FilterChip(selected = filter == index, onClick = { filter = index }, label = { Text(label) })
                    }
                }
                // String.format uses the default locale, so the decimal separator follows the
                // device.
                summary?.let {
                    Text(
                        "${it.driveCount} sürüş · ${"%.1f".format(it.totalDistance)} km · " +
                            "${formatDuration(it.totalDurationMs)} · Müzik ${formatDuration(it.totalMusicMs)}",
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                if (drives.isEmpty()) Text("Bu aralıkta sürüş yok.")
                // Keying rows by id keeps each card tied to its drive when a new answer reorders
                // the list.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // getDrivesForDay returns rows in no set order; the list always shows the newest first.
                    items(drives.sortedByDescending { it.startTime }, key = { it.id }) { DriveCard(it) }
                }
            }
        }
    }
}

@Composable
private fun DriveCard(drive: DriveEntry) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(drive.startTime)),
                style = MaterialTheme.typography.titleSmall
            )
            // The duration is endTime minus startTime: a start at 10:00 and an end at 10:30 read
            // as 30 dk.
            Text("${"%.1f".format(drive.distance)} km · ${formatDuration(drive.endTime - drive.startTime)}")
            Text("Ort. ${"%.0f".format(drive.averageSpeed)} km/sa · Maks. ${"%.0f".format(drive.maxSpeed)} km/sa")
            Text(
                "Müzik ${formatDuration(drive.musicDuration)} · Arama ${if (drive.hadPhoneCall) "var" else "yok"}" +
                    " · Sert fren ${drive.hardBrakingCount}"
            )
        }
    }
}

/**
 * Only fine location counts, so a coarse-only grant leaves the screen in its no-permission state.
 */
private fun hasLocationPermission(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Returns local midnight, in the default time zone, of the day holding time: 14:30 on a day
 * becomes 00:00:00.000 of that day.
 */
private fun startOfDay(time: Long): Long = Calendar.getInstance().apply {
    timeInMillis = time
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

private fun formatDuration(ms: Long): String {
    // Integer division drops partial minutes: 1,799,999 ms gives 29 dk, and 3,600,000 ms gives 60
    // minutes, shown as 1 sa 0 dk.
    val minutes = ms / TimeConstants.MINUTE_MS
    return if (minutes >= 60) "${minutes / 60} sa ${minutes % 60} dk" else "$minutes dk"
}
