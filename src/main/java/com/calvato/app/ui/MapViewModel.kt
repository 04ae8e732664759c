/*
 * Holds the map screen's state and connects the UI to the mock location service, the favorites and
 * history tables, and place search. All screen state lives in one flow. The init collectors copy
 * the service's running flag and current point into it. Place search writes results and a progress
 * flag into the same flow. Favorites and history are exposed as shared DAO flows. Starting or
 * stopping mocking sends an action intent to the service, and each start also records a history
 * entry.
 */
package com.calvato.app.ui

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calvato.app.CalvaToApp
import com.calvato.app.data.CalvaToDatabase
import com.calvato.app.data.entity.Favorite
import com.calvato.app.data.entity.FavoriteDao
import com.calvato.app.data.entity.HistoryDao
import com.calvato.app.data.entity.HistoryEntry
import com.calvato.app.service.MockLocationService
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class MapViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the app's Application class to be CalvaToApp; otherwise construction
     * throws ClassCastException.
     */
    private val db: CalvaToDatabase = (application as CalvaToApp).database
    private val favoriteDao: FavoriteDao = db.favoriteDao()
    private val historyDao: HistoryDao = db.historyDao()
    /**
     * One Geocoder, using the device's default locale, is reused for every search.
     */
    private val geocoder = Geocoder(application)

    /**
     * Writes from the IO search coroutine and the main-thread collectors go through update, which
     * retries atomically so neither overwrites the other's fields.
     */
    private val _uiState = MutableStateFlow(MapUiState())
    val uiState: StateFlow<MapUiState> = _uiState.asStateFlow()

    // Read API key from manifest meta-data
    private val apiKey: String by lazy {
        try {
            // Read once, on the first Places search, then cached by lazy. A missing meta-data
            // bundle or failed lookup ends in the catch, so the key is blank and the Places
            // fallback is skipped.
            val ai = getApplication<Application>().packageManager
                .getApplicationInfo(getApplication<Application>().packageName, PackageManager.GET_META_DATA)
            ai.metaData.getString("com.google.android.geo.API_KEY") ?: ""
        } catch (e: Exception) {
            Log.e("MapViewModel", "Failed to read API key", e)
            ""
        }
    }

    /**
     * WhileSubscribed(5000) keeps the DAO query alive for five seconds after the last collector
     * leaves, so a quick configuration change does not restart it. Collectors see an empty list
     * until the first row set arrives.
     */
    val favorites: StateFlow<List<Favorite>> = favoriteDao.getAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val history: StateFlow<List<HistoryEntry>> = historyDao.getRecent()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Both collectors run for the lifetime of viewModelScope.
     */
    init {
        viewModelScope.launch {
            MockLocationService.isRunning.collect { running ->
                _uiState.update { it.copy(isMocking = running) }
            }
        }
        viewModelScope.launch {
            // While mocking runs, each emitted location becomes the mocked point; null emissions
            // leave the last one in place.
            MockLocationService.currentLocation.collect { loc ->
                loc?.let { (lat, lng) ->
                    _uiState.update { it.copy(mockLatitude = lat, mockLongitude = lng) }
                }
            }
        }
    }

    // Tries Android Geocoder first, falls back to Places API HTTP call
    fun searchPlaces(query: String) {
        // A query such as "   " clears old results and stops the spinner without touching Geocoder
        // or the network.
        if (query.isBlank()) {
            _uiState.update { it.copy(searchResults = emptyList(), isSearching = false) }
            return
        }
        // Set before the launch, so the progress state shows at once.
        _uiState.update { it.copy(isSearching = true) }
        // Off the main thread: the Geocoder blocks and Android refuses network there.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val results = tryGeocoderSearch(query)
                // An empty list means either no matches or a Geocoder failure, since
                // tryGeocoderSearch swallows errors; both cases fall through to the HTTP search.
                if (results.isNotEmpty()) {
                    _uiState.update { it.copy(searchResults = results, isSearching = false) }
                    return@launch
                }
                // Fallback: Places API HTTP call
                val fallback = tryPlacesApiSearch(query)
                _uiState.update { it.copy(searchResults = fallback, isSearching = false) }
            } catch (e: Exception) {
                // Earlier results stay on screen; only the progress flag is cleared.
                Log.e("MapViewModel", "Search failed", e)
                _uiState.update { it.copy(isSearching = false) }
            }
        }
    }

    private suspend fun tryGeocoderSearch(query: String): List<SearchResult> {
        return try {
            // Asks for at most five matches and treats a null reply as none.
            val addresses = geocoder.getFromLocationName(query, 5) ?: emptyList()
            addresses.mapNotNull { addr ->
                if (addr.hasLatitude() && addr.hasLongitude()) {
                    SearchResult(
                        name = addr.featureName ?: addr.getAddressLine(0) ?: "Unknown",
                        address = addr.getAddressLine(0) ?: "",
                        latitude = addr.latitude,
                        longitude = addr.longitude
                    )
                } else null
            }
        } catch (e: Exception) {
            Log.w("MapViewModel", "Geocoder search failed, trying Places API", e)
            emptyList()
        }
    }

    private suspend fun tryPlacesApiSearch(query: String): List<SearchResult> {
        val key = apiKey
        if (key.isBlank()) return emptyList()
        return try {
            // Example: "café paris" becomes "caf%C3%A9+paris", so spaces and non-ASCII text
            // survive in the query string.
            val encoded = URLEncoder.encode(query, "UTF-8")
            val url = URL("https://maps.googleapis.com/maps/api/place/textsearch/json?query=$encoded&key=$key")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            // Any status other than HTTP_OK yields an empty list rather than an error.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val json = JSONObject(response)
                val results = json.getJSONArray("results")
                val searchResults = mutableListOf<SearchResult>()
                // Caps the list at five, as the Geocoder path does; with twenty results only
                // indices 0 to 4 are read.
                for (i in 0 until minOf(results.length(), 5)) {
                    val place = results.getJSONObject(i)
                    // Missing name or address fields become empty strings instead of throwing.
                    val name = place.optString("name", "")
                    val address = place.optString("formatted_address", "")
                    // A place without geometry or location throws here. The outer catch then
                    // returns an empty list for the whole search, not just that entry.
                    val geometry = place.getJSONObject("geometry")
                    val location = geometry.getJSONObject("location")
                    searchResults.add(
                        SearchResult(
                            name = name,
                            address = address,
                            latitude = location.getDouble("lat"),
                            longitude = location.getDouble("lng")
                        )
                    )
                }
                searchResults
            } else {
                Log.e("MapViewModel", "Places API returned ${conn.responseCode}")
                conn.disconnect()
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("MapViewModel", "Places API search failed", e)
            emptyList()
        }
    }

    fun clearSearchResults() {
        // Also resets searchQuery and stops any progress indicator.
        _uiState.update { it.copy(searchResults = emptyList(), searchQuery = "", isSearching = false) }
    }

    fun startMocking(lat: Double, lng: Double) {
        val intent = Intent(getApplication(), MockLocationService::class.java).apply {
            action = "com.calvato.app.START_MOCK"
            putExtra("latitude", lat)
            putExtra("longitude", lng)
        }
        // Android requires a service started this way to call startForeground promptly.
        getApplication<Application>().startForegroundService(intent)
        viewModelScope.launch {
            // Recorded once per call, after the start intent is sent, whether or not the service
            // succeeds.
            historyDao.insert(HistoryEntry(lat = lat, lng = lng))
        }
    }

    fun stopMocking() {
        val intent = Intent(getApplication(), MockLocationService::class.java).apply {
            action = "com.calvato.app.STOP_MOCK"
        }
        // Stopping reuses startService, delivering the stop action to the running service rather
        // than calling stopService.
        getApplication<Application>().startService(intent)
    }

    fun addFavorite(name: String, lat: Double, lng: Double, tags: String = "") {
        viewModelScope.launch {
            // The insert runs asynchronously; the favorites flow shows it once the DAO emits.
            favoriteDao.insert(Favorite(name = name, lat = lat, lng = lng, tags = tags))
        }
    }

    fun deleteFavorite(favorite: Favorite) {
        viewModelScope.launch { favoriteDao.delete(favorite) }
    }

    fun clearHistory() {
        viewModelScope.launch { historyDao.deleteAll() }
    }
}
