/*
 * Turns platform location fixes into a growing LocalRideTrack held in memory. Public calls (start,
 * pause, resume, stop, restore, annotate) replace the track with a copy and report it through the
 * callbacks, while handleLocation appends points and adds to distance and duration. Every change
 * of track, foreground state or power mode goes through updateListening, which registers or
 * removes the single listener so updates run exactly when wanted. Starting a recording also starts
 * RideTrackForegroundService, and stopping stops it.
 */
package com.elnedex.ridediary.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.model.TrackPoint
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Records a ride from LocationManager fixes. Points are appended only while recording and not
 * paused; the first fix after a resume starts a new segment, so the pause gap adds neither
 * distance nor duration. Every change is reported through onTrackUpdated, the finished track
 * through onTrackFinished. Location updates also run while the app is in the foreground so the
 * current position is known before recording starts.
 */
class RideTrackRecorder(context: Context) {
    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(LocationManager::class.java)!!

    /**
     * Called with every new track value, including after each appended point and annotation;
     * stopping reports through onTrackFinished instead.
     */
    var onTrackUpdated: (LocalRideTrack) -> Unit = {}
    var onTrackFinished: (LocalRideTrack) -> Unit = {}
    var onLocationChanged: (Location) -> Unit = {}
    var onPermissionMissing: () -> Unit = {}

    /**
     * Null when nothing is being recorded; stopRecording resets it before reporting the finished
     * copy.
     */
    private var track: LocalRideTrack? = null
    /**
     * Last fix received, kept whether or not a recording runs; lastKnownLocation prefers it over
     * provider caches.
     */
    private var lastLocation: Location? = null
    private var isForeground = false
    private var powerSaving = false
    /**
     * Whether the listener is registered; updateListening compares against it so the listener is
     * never registered twice.
     */
    private var listening = false
    // The next recorded point starts a new segment (set on resume and on continuing a restored draft).
    private var startNewSegment = false

    private val listener = LocationListener { location -> handleLocation(location) }

    fun currentTrack(): LocalRideTrack? = track

    fun lastKnownLocation(): Location? {
        lastLocation?.let { return it }
        if (!hasLocationPermission()) return null
        return lastKnownFromProviders()
    }

    /**
     * Either a fine or a coarse grant is enough for every path that checks it.
     */
    fun hasLocationPermission(): Boolean =
        appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Takes over a draft (or clears the recorder with null) without starting location updates. */
    fun restoreTrack(restored: LocalRideTrack?) {
        track = restored
        // A restored draft with points continues in a new segment, so the time and distance
        // between its last saved point and the next fix are not counted; an empty draft needs no
        // break.
        startNewSegment = restored != null && restored.points.isNotEmpty()
    }

    fun startRecording() {
        if (!hasLocationPermission()) {
            onPermissionMissing()
            return
        }
        val current = track
        // A recording or paused track, such as a restored draft, is continued with its points; any
        // other track, or none, is replaced by a fresh one titled with the local start time by
        // TITLE_FORMATTER.
        val started = if (current != null && (current.isRecording || current.isPaused)) {
            current.copy(isRecording = true, isPaused = false)
        } else {
            val now = Instant.now()
            LocalRideTrack(
                id = UUID.randomUUID().toString(),
                title = TITLE_FORMATTER.format(now.atZone(ZoneId.systemDefault())),
                startedAt = now.toString(),
                endedAt = null,
                durationSeconds = 0.0,
                totalDistanceMeters = 0.0,
                pointCount = 0,
                points = emptyList(),
                isRecording = true,
            )
        }
        track = started
        updateListening()
        // The service is started for new and continued recordings alike, so fixes keep arriving in
        // the background.
        RideTrackForegroundService.start(appContext)
        onTrackUpdated(started)
    }

    fun pauseRecording() {
        val current = track ?: return
        if (!current.isRecording) return
        // handleLocation requires isRecording, so no more points are appended; the flag also lets
        // updateListening drop updates while the app is in the background.
        track = current.copy(isRecording = false, isPaused = true)
        // Marks the first fix after a resume as a segment start.
        startNewSegment = true
        updateListening()
        onTrackUpdated(track!!)
    }

    fun resumeRecording() {
        val current = track ?: return
        if (!current.isPaused) return
        track = current.copy(isRecording = true, isPaused = false)
        updateListening()
        onTrackUpdated(track!!)
    }

    fun stopRecording() {
        val current = track ?: return
        // Cleared before updateListening so updates stop unless the app is in the foreground.
        track = null
        startNewSegment = false
        updateListening()
        RideTrackForegroundService.stop(appContext)
        // endedAt is the last point's timestamp, or now for a track with no points; pointCount is
        // recounted from the list.
        val finished = current.copy(
            endedAt = current.points.lastOrNull()?.timestamp ?: Instant.now().toString(),
            pointCount = current.points.size,
            isRecording = false,
            isPaused = false,
        )
        onTrackFinished(finished)
    }

    /** Power saving asks for fewer fixes: every 5 s or 10 m instead of every second. */
    fun setPowerSavingMode(enabled: Boolean) {
        if (powerSaving == enabled) return
        powerSaving = enabled
        // Intervals are fixed when updates are requested, so running updates are re-registered;
        // when not listening, the new mode applies at the next registration.
        if (listening) {
            stopUpdates()
            updateListening()
        }
    }

    fun appendAnnotation(annotation: LocalTrackAnnotation) {
        val current = track ?: return
        // Accepted in any state that has a track, including paused.
        track = current.copy(annotations = current.annotations + annotation)
        onTrackUpdated(track!!)
    }

    fun refreshCurrentLocation() {
        if (!hasLocationPermission()) return
        // The cached provider fix is shown at once while updateListening asks for fresh ones.
        lastKnownFromProviders()?.let { location ->
            lastLocation = location
            onLocationChanged(location)
        }
        updateListening()
    }

    fun onAppForeground() {
        isForeground = true
        updateListening()
    }

    fun onAppBackground() {
        isForeground = false
        updateListening()
    }

    private fun handleLocation(location: Location) {
        // The position is reported even without a recording, so it is known before one starts.
        lastLocation = location
        onLocationChanged(location)
        val current = track ?: return
        if (!current.isRecording) return
        val previous = current.points.lastOrNull()
        // The first recorded fix consumes startNewSegment; with no previous point there is nothing
        // to separate, so the flag is only cleared.
        val newSegment = startNewSegment && previous != null
        startNewSegment = false
        val time = Instant.ofEpochMilli(location.time)
        var distance = current.totalDistanceMeters
        var duration = current.durationSeconds
        // Example: previous point at epoch 1,000 ms and this fix at 3,500 ms add 2.5 s; a fix with
        // the same or an earlier time adds distance but no duration, and a segment start adds
        // neither.
        if (previous != null && !newSegment) {
            val result = FloatArray(1)
            // distanceBetween writes the distance in meters into result[0].
            Location.distanceBetween(previous.latitude, previous.longitude, location.latitude, location.longitude, result)
            distance += result[0]
            val seconds = (location.time - Instant.parse(previous.timestamp).toEpochMilli()) / 1000.0
            if (seconds > 0) duration += seconds
        }
        // sequence is the zero-based index in points, so the first point gets 0.
        val point = TrackPoint(
            id = UUID.randomUUID().toString(),
            timestamp = time.toString(),
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = if (location.hasAltitude()) location.altitude else null,
            speed = if (location.hasSpeed()) location.speed.toDouble() else null,
            sequence = current.points.size,
            startsNewSegment = newSegment,
        )
        val points = current.points + point
        track = current.copy(
            points = points,
            pointCount = points.size,
            totalDistanceMeters = distance,
            durationSeconds = duration,
        )
        onTrackUpdated(track!!)
    }

    // Updates run while recording (also in the background, kept alive by the foreground service)
    // or while the app is in the foreground.
    @SuppressLint("MissingPermission")
    private fun updateListening() {
        // Example: a paused ride with the app in the background is not wanted and updates stop;
        // the same ride in the foreground keeps them for the position display.
        val wanted = hasLocationPermission() && (track?.isRecording == true || isForeground)
        if (wanted == listening) return
        if (!wanted) {
            stopUpdates()
            return
        }
        val minTime = if (powerSaving) 5_000L else 1_000L
        val minDistance = if (powerSaving) 10f else 0f
        val providers = locationManager.getProviders(true)
        // GPS is preferred and network is the fallback; with neither enabled, listening stays
        // false, so the next updateListening call tries again.
        if (LocationManager.GPS_PROVIDER in providers) {
            // Callbacks run on the main looper, so handleLocation and the callbacks it invokes run
            // on the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, listener, Looper.getMainLooper())
        } else if (LocationManager.NETWORK_PROVIDER in providers) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, listener, Looper.getMainLooper())
        } else {
            return
        }
        listening = true
    }

    private fun stopUpdates() {
        locationManager.removeUpdates(listener)
        listening = false
    }

    /**
     * Asks both providers for their cached fix, drops any that fail or have none, and returns the
     * newest by fix time, or null.
     */
    @SuppressLint("MissingPermission")
    private fun lastKnownFromProviders(): Location? =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { provider -> runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }

    companion object {
        private val TITLE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("M.d HH:mm")
    }
}
