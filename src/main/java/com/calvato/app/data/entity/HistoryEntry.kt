/*
 * Mocked-point history: the history table row and its DAO, read as a newest-first flow, added to
 * one entry at a time and emptied as a whole.
 */
package com.calvato.app.data.entity

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** One mocked point; timestamp is when it was stored, in epoch milliseconds. */
@Entity(tableName = "history")
data class HistoryEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val lat: Double,
    val lng: Double,
    val timestamp: Long = System.currentTimeMillis()
)

@Dao
interface HistoryDao {
    /** Newest first; among entries of the same millisecond, the last stored first. */
    @Query("SELECT * FROM history ORDER BY timestamp DESC, id DESC")
    fun getRecent(): Flow<List<HistoryEntry>>

    @Insert
    suspend fun insert(entry: HistoryEntry)

    @Query("DELETE FROM history")
    suspend fun deleteAll()
}
