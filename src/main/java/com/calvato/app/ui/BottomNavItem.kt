/*
 * Describes one bottom navigation entry by its route, icon and label.
 */
package com.calvato.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(
    val route: String,
    val icon: ImageVector,
    val label: String
)
