/*
 * Holds one immutable snapshot of map screen state, with defaults for an idle screen: not mocking,
 * coordinates 0.0, 0.0, no results.
 */
package com.calvato.app.ui

data class MapUiState(
    val isMocking: Boolean = false,
    val mockLatitude: Double = 0.0,
    val mockLongitude: Double = 0.0,
    val searchQuery: String = "",
    val searchResults: List<SearchResult> = emptyList(),
    val isSearching: Boolean = false,
    val hasMockPermission: Boolean = false
)
