/*
 * Runs a foreground service that feeds one fixed point to the GPS test provider once a second
 * until told to stop. Intents reach onStartCommand, which hands them to start or stop. start
 * registers the provider only on the first call, so a second START_MOCK just moves the point.
 * State lives in the companion's flows, which any observer in the process shares, and the
 * main-thread handler loop reads the point from there on each tick. stop removes the loop, the
 * provider and the notification, then ends the service.
 */
package com.calvato.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sets the device's location to a point through a test location provider, in the foreground.
 * START_MOCK (Double extras "latitude" and "longitude") starts or moves the point; STOP_MOCK ends it.
 */
class MockLocationService : Service() {
    companion object {
        private const val PROVIDER = LocationManager.GPS_PROVIDER
        private const val CHANNEL_ID = "mock_location"
        private const val FEED_INTERVAL_MS = 1000L

        /**
         * These live in the companion, so the values outlive any one service instance and can be
         * read without binding.
         */
        private val _isRunning = MutableStateFlow(false)
        val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

        /** The mocked point as (latitude, longitude), or null when not mocking. */
        private val _currentLocation = MutableStateFlow<Pair<Double, Double>?>(null)
        val currentLocation: StateFlow<Pair<Double, Double>?> = _currentLocation.asStateFlow()
    }

    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    private val handler = Handler(Looper.getMainLooper())

    // Android drops a test location that is not refreshed, so the point is set again each interval.
    private val feeder = object : Runnable {
        override fun run() {
            // A null point returns without rescheduling, so the loop ends once the point is
            // cleared.
            val (lat, lng) = _currentLocation.value ?: return
            locationManager.setTestProviderLocation(PROVIDER, Location(PROVIDER).apply {
                latitude = lat
                longitude = lng
                accuracy = 1f
                time = System.currentTimeMillis()
                // Both time stamps are set because the platform refuses an incomplete test
                // location.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            handler.postDelayed(this, FEED_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.calvato.app.START_MOCK" ->
                start(intent.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("longitude", 0.0))
            "com.calvato.app.STOP_MOCK" -> stop()
        }
        // The system does not restart the service after killing it, so the point is lost with the
        // process.
        return START_NOT_STICKY
    }

    private fun start(lat: Double, lng: Double) {
        // A service started with startForegroundService must enter the foreground even if it then stops.
        startForeground(1, notification(lat, lng))
        try {
            if (!_isRunning.value) {
                // After the name, the flags are in order: network, satellite, cell, monetary cost,
                // altitude, speed and bearing support.
                locationManager.addTestProvider(
                    PROVIDER, false, false, false, false, true, true, true,
                    Criteria.POWER_LOW, Criteria.ACCURACY_FINE
                )
                locationManager.setTestProviderEnabled(PROVIDER, true)
            }
        } catch (e: SecurityException) {
            // Thrown unless this app is the selected mock location app.
            Log.e("MockLocationService", "Test provider refused", e)
            stop()
            return
        }
        _currentLocation.value = lat to lng
        _isRunning.value = true
        // Removing first keeps a single loop when START_MOCK arrives while a tick is already
        // scheduled; run then feeds the new point at once.
        handler.removeCallbacks(feeder)
        feeder.run()
    }

    private fun stop() {
        handler.removeCallbacks(feeder)
        // Only a provider that start added is removed; on the refused path it was never added.
        if (_isRunning.value) locationManager.removeTestProvider(PROVIDER)
        _isRunning.value = false
        _currentLocation.value = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        handler.removeCallbacks(feeder)
        super.onDestroy()
    }

    private fun notification(lat: Double, lng: Double): Notification {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Mock location", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Mocking location")
            .setContentText(String.format("%.4f, %.4f", lat, lng))
            .setOngoing(true)
            .build()
    }
}
