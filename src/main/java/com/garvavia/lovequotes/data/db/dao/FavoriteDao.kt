/*
 * Room access to the favorites table, whose rows are Quote entities.
 */
package com.garvavia.lovequotes.data.db.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import com.garvavia.lovequotes.data.db.entity.Quote

@Dao
interface FavoriteDao {
    /**
     * REPLACE means adding a quote whose id is already stored overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addFavorite(quote: Quote)

    @Delete
    fun removeFavorite(quote: Quote)

    /**
     * SQLite reads LIMIT a, b as offset a and count b, so the argument is a row offset: passing 30
     * returns rows 31 to 60.
     */
    @Query("SELECT * FROM favorites LIMIT :limit, 30")
    fun getFavorites(limit: Int): List<Quote>

    @Query("SELECT COUNT(*) FROM favorites")
    fun getFavoriteCount(): Int

    /**
     * Yields 0 or 1, since id is the primary key of favorites.
     */
    @Query("SELECT COUNT(*) FROM favorites WHERE id = :id")
    fun getCount(id: String): Int
}
