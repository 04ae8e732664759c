/*
 * Holds one search hit: display name, address, and latitude and longitude as doubles.
 */
package com.calvato.app.ui

data class SearchResult(
    val name: String,
    val address: String,
    val latitude: Double,
    val longitude: Double
)
