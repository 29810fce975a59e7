/*
 * Totals across drives: the drive count, the total distance, and the drive and music durations.
 */
package com.example.surusraporu.data

data class DriveSummary(
    val driveCount: Int,
    val totalDistance: Double,
    val totalDurationMs: Long,
    val totalMusicMs: Long
)
