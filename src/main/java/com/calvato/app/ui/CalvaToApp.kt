/*
 * Compose root that switches between four screens with a bottom navigation bar. The selected route
 * string is the only navigation state. It is kept with rememberSaveable, so it survives
 * configuration changes. Every tab except routes gets the same MapViewModel obtained here.
 */
package com.calvato.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calvato.app.ui.screens.FavoritesScreen
import com.calvato.app.ui.screens.HistoryScreen
import com.calvato.app.ui.screens.MapScreen
import com.calvato.app.ui.screens.RoutesScreen

/**
 * The bar follows this order, and the first item is the starting screen; a route string that
 * matches no branch below falls through to RoutesScreen.
 */
private val navItems = listOf(
    BottomNavItem("map", Icons.Filled.LocationOn, "Map"),
    BottomNavItem("favorites", Icons.Filled.Favorite, "Favorites"),
    BottomNavItem("history", Icons.Filled.DateRange, "History"),
    BottomNavItem("routes", Icons.AutoMirrored.Filled.ArrowForward, "Routes")
)

/** The root: a bottom navigation bar and the selected item's screen, all sharing one MapViewModel. */
@Composable
fun CalvaToApp() {
    // Resolved from the composition's ViewModelStoreOwner, so recompositions and tab switches
    // return the same instance.
    val viewModel: MapViewModel = viewModel()
    var route by rememberSaveable { mutableStateOf(navItems.first().route) }
    MaterialTheme {
        // Scaffold's padding reserves room for the bar; consumeWindowInsets below stops inner
        // screens from padding for the same insets again.
        Scaffold(
            bottomBar = {
                NavigationBar {
                    navItems.forEach { item ->
                        NavigationBarItem(
                            selected = route == item.route,
                            onClick = { route = item.route },
                            icon = { Icon(item.icon, contentDescription = null) },
                            label = { Text(item.label) }
                        )
                    }
                }
            }
        ) { padding ->
            Box(modifier = Modifier.padding(padding).consumeWindowInsets(padding)) {
                // Only the selected screen is in the composition, so a screen's own remembered
                // state is dropped when its tab is left.
                when (route) {
                    "map" -> MapScreen(viewModel)
                    "favorites" -> FavoritesScreen(viewModel)
                    "history" -> HistoryScreen(viewModel)
                    else -> RoutesScreen()
                }
            }
        }
    }
}
