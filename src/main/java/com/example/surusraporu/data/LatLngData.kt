package com.example.surusraporu.data

/**
 * One point of a drive's route, stored inside DriveEntry.routePoints as JSON.
 */
data class LatLngData(
    val latitude: Double,
    val longitude: Double
)
