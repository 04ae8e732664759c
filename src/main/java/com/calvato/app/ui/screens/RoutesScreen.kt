/*
 * Shows a placeholder screen with a top bar titled Routes and two centered lines of text. It takes
 * no parameters and holds no state.
 */
package com.calvato.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoutesScreen() {
    // The Scaffold's inner padding is applied before the extra 16dp so the text clears the top
    // bar. Center arrangement puts the two lines in the middle of the remaining space.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Routes") })
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text("Coming soon")
            Text("Route simulation and path following")
        }
    }
}
