/*
 * Favorites and History tabs, both built on one generic PlaceListScreen that draws a top bar, an
 * empty-state message and a lazy list whose row content each caller supplies. Each screen collects
 * a view model flow as state, so a database change recomposes its list. Favorites show the name
 * and six-decimal coordinates with a delete button. History shows four-decimal coordinates and a
 * local date-time.
 */
package com.calvato.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

import com.calvato.app.ui.MapViewModel

@Composable
fun FavoritesScreen(viewModel: MapViewModel) {
    val favorites by viewModel.favorites.collectAsState()
    // Deleting passes the row's entity straight back to the view model, with no confirmation step.
    PlaceListScreen("Favorites", favorites, "No favorites yet") { favorite ->
        ListItem(
            headlineContent = { Text(favorite.name) },
            supportingContent = { Text(String.format("%.6f, %.6f", favorite.lat, favorite.lng)) },
            trailingContent = {
                IconButton(onClick = { viewModel.deleteFavorite(favorite) }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete")
                }
            }
        )
    }
}

@Composable
fun HistoryScreen(viewModel: MapViewModel) {
    val history by viewModel.history.collectAsState()
    // Clear is always shown in the bar, even when the list is empty.
    PlaceListScreen(
        "History", history, "No history yet",
        actions = { TextButton(onClick = { viewModel.clearHistory() }) { Text("Clear") } }
    ) { entry ->
        ListItem(
            headlineContent = { Text(String.format("%.4f, %.4f", entry.lat, entry.lng)) },
            supportingContent = { Text(DateFormat.getDateTimeInstance().format(Date(entry.timestamp))) }
        )
    }
}

/** A titled list in the style of RoutesScreen; an empty list shows emptyText instead. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> PlaceListScreen(
    title: String,
    rows: List<T>,
    emptyText: String,
    actions: @Composable RowScope.() -> Unit = {},
    row: @Composable (T) -> Unit
) {
    // Each list screen has its own Scaffold nested inside the root one, whose insets were already
    // consumed.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(title) }, actions = actions)
        }
    ) { padding ->
        if (rows.isEmpty()) {
            // The message and the list share the Scaffold padding; with no rows, the list draws
            // nothing over the message.
            Text(emptyText, modifier = Modifier.padding(padding).padding(16.dp))
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // No key is given, so items are keyed by position.
            items(rows) { row(it) }
        }
    }
}
