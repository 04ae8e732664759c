/*
 * Map tab: a search field over a result list, a Google map that marks a tapped point, and a
 * control row below. The screen keeps the tapped point, the query text and the camera in local
 * state and passes these holders down to SearchResultsContent and MapControls. The search itself,
 * its progress flag and its results come from the view model's uiState.
 */
package com.calvato.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import com.calvato.app.ui.MapViewModel

@Composable
fun MapScreen(viewModel: MapViewModel) {
    val uiState = viewModel.uiState.collectAsState()
    // Plain remember: the point and the query reset when the tab is left or the activity is
    // recreated.
    val selectedLocation = remember { mutableStateOf<LatLng?>(null) }
    val searchQuery = remember { mutableStateOf("") }
    val cameraPositionState = rememberCameraPositionState()

    Column(modifier = Modifier.fillMaxSize()) {
        // A search runs only on the keyboard's search action, not on each keystroke.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            placeholder = { Text("Search a place") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { viewModel.searchPlaces(searchQuery.value) })
        )
        if (uiState.value.isSearching) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        SearchResultsContent(
            uiState.value.searchResults, cameraPositionState, viewModel, selectedLocation, searchQuery
        )
        // A weight of 1 gives the map whatever height the field, the list and the controls leave.
        GoogleMap(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            cameraPositionState = cameraPositionState,
            onMapClick = { selectedLocation.value = it }
        ) {
            // A new MarkerState on each recomposition puts the marker at the latest tap.
            selectedLocation.value?.let { Marker(state = MarkerState(position = it)) }
        }
        MapControls(viewModel, LocalContext.current, selectedLocation, uiState)
    }
}
