/*
 * Room access to the notifications table: insert, list all, delete one or all, and count rows that
 * share a date.
 */
package com.garvavia.lovequotes.data.db.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import com.garvavia.lovequotes.data.db.entity.Notification

@Dao
interface NotificationDao {
    /**
     * Matches date as an exact string, so a count only finds rows stored in the same text format.
     */
    @Query("SELECT COUNT(*) FROM notifications WHERE date = :date")
    fun getDateCount(date: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addNotification(notification: Notification)

    @Query("SELECT * FROM notifications")
    fun getNotifications(): List<Notification>

    @Delete
    fun removeNotification(notification: Notification)

    @Query("DELETE FROM notifications")
    fun deleteAll()
}
