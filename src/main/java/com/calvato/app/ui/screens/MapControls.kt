/*
 * Draws the control column for the map: the chosen coordinates, one start or stop button, and a
 * button to save the point as a favorite. Every choice of what to show is read from
 * selectedLocation and uiState during composition, so a change to either from outside redraws the
 * column. Starting, stopping and saving all go through the view model. The context is used only to
 * show the save toast.
 */
package com.calvato.app.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.model.LatLng
import com.calvato.app.ui.MapUiState
import com.calvato.app.ui.MapViewModel

@Composable
fun MapControls(
    viewModel: MapViewModel,
    context: Context,
    selectedLocation: MutableState<LatLng?>,
    uiState: State<MapUiState>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The coordinate line shows only while a point is chosen, rounded to four decimals:
        // 48.858370, 2.294481 shows as "48.8584, 2.2945". String.format uses the default locale,
        // so the decimal separator follows the device.
        selectedLocation.value?.let { latLng ->
            Text(
                text = String.format("%.4f, %.4f", latLng.latitude, latLng.longitude),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(12.dp))
        }

        // Exactly one of the two buttons shows. The view model's isMocking flag picks which one,
        // and the stop button uses the theme's error color.
        if (uiState.value.isMocking) {
            Button(
                onClick = { viewModel.stopMocking() },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                )
            ) {
                Text("Stop Mock Location")
            }
        } else {
            // The button stays disabled until a point is chosen, and the click re-checks for null
            // anyway. Starting goes through the view model alone, which starts the service.
            Button(
                onClick = {
                    val latLng = selectedLocation.value ?: return@Button
                    viewModel.startMocking(latLng.latitude, latLng.longitude)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedLocation.value != null
            ) {
                Text("Start Mock Location")
            }
        }

        // Saving is offered only when a point is chosen and no mock is running. While mocking,
        // this column offers no way to add a favorite.
        if (selectedLocation.value != null && !uiState.value.isMocking) {
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedButton(
                onClick = {
                    val latLng = selectedLocation.value ?: return@OutlinedButton
                    // The favorite is named after its coordinates
                    viewModel.addFavorite(
                        String.format("%.4f, %.4f", latLng.latitude, latLng.longitude),
                        latLng.latitude,
                        latLng.longitude
                    )
                    android.widget.Toast.makeText(
                        context,
                        "Saved to favorites",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Save to Favorites")
            }
        }
    }
}
