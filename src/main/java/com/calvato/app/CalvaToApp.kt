/*
 * Application subclass holding one app-wide Room database, opened as the file calvato.db on first
 * access of database.
 */
package com.calvato.app

import android.app.Application
import androidx.room.Room
import com.calvato.app.data.CalvaToDatabase

class CalvaToApp : Application() {
    // Built on first use; Room runs its queries off the main thread.
    val database: CalvaToDatabase by lazy {
        Room.databaseBuilder(this, CalvaToDatabase::class.java, "calvato.db").build()
    }
}
