/*
 * Starts the app's activity, enables edge-to-edge drawing behind the system bars, then sets the
 * CalvaToApp composable as the whole screen content.
 */
package com.calvato.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CalvaToApp()
        }
    }
}
