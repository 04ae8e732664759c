/*
 * Lists search results in a list no taller than 240dp, each one a full-width text button showing
 * the result's address. Tapping a result makes its point the selection, clears the results in the
 * view model, empties the query and moves the camera there. The selection and query are
 * MutableState objects owned by the caller, so these writes show up wherever the caller reads
 * them. MapControls, for example, reads its own selectedLocation the same way.
 */
package com.calvato.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.calvato.app.ui.MapViewModel
import com.calvato.app.ui.SearchResult

@Composable
fun SearchResultsContent(
    searchResults: List<SearchResult>,
    cameraPositionState: CameraPositionState,
    viewModel: MapViewModel,
    selectedLocation: MutableState<LatLng?>,
    searchQuery: MutableState<String>
) {
    // The list grows to fit a few results and stops at 240dp. Past that height it scrolls instead
    // of pushing the rest of the screen down.
    LazyColumn(
        modifier = Modifier.heightIn(max = 240.dp)
    ) {
        // Items are built by index with no key, so Compose tracks each row by its position in
        // searchResults.
        items(
            count = searchResults.size,
            itemContent = { index ->
                val result = searchResults[index]
                TextButton(
                    onClick = {
                        selectedLocation.value = LatLng(result.latitude, result.longitude)
                        viewModel.clearSearchResults()
                        searchQuery.value = ""
                        cameraPositionState.move(
                            CameraUpdateFactory.newLatLng(LatLng(result.latitude, result.longitude))
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = result.address,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Start,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        )
    }
}
