/*
 * Saved places: the favorites table row and its DAO, whose getAll flow emits the whole list again,
 * ordered by id, after each insert or delete.
 */
package com.calvato.app.data.entity

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Entity(tableName = "favorites")
data class Favorite(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val lat: Double,
    val lng: Double,
    val tags: String = ""
)

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites ORDER BY id")
    fun getAll(): Flow<List<Favorite>>

    @Insert
    suspend fun insert(favorite: Favorite)

    @Delete
    suspend fun delete(favorite: Favorite)
}
