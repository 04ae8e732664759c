/*
 * Room database over the favorites and history tables at schema version 1; Room's generated
 * subclass implements the two abstract DAO accessors, each returning a DAO for one table.
 */
package com.calvato.app.data

import androidx.room.Database
import androidx.room.RoomDatabase
import com.calvato.app.data.entity.Favorite
import com.calvato.app.data.entity.FavoriteDao
import com.calvato.app.data.entity.HistoryDao
import com.calvato.app.data.entity.HistoryEntry

@Database(entities = [Favorite::class, HistoryEntry::class], version = 1, exportSchema = false)
abstract class CalvaToDatabase : RoomDatabase() {
    abstract fun favoriteDao(): FavoriteDao
    abstract fun historyDao(): HistoryDao
}
