/*
 * One stored drive row; the default id of 0 lets the auto-increment key be assigned on insert, and
 * the route list goes into a TEXT column.
 */
package com.example.surusraporu.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "drives")
data class DriveEntry(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val startTime: Long,
    val endTime: Long,
    val distance: Double,
    val averageSpeed: Double,
    val maxSpeed: Double,
    val musicDuration: Long,
    val hadPhoneCall: Boolean,
    val hardBrakingCount: Int,
    val routePoints: List<LatLngData>
)
