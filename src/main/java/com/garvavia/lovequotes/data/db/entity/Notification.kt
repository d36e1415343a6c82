/*
 * Row of the notifications table pairing a date string with a full Quote; the default id of 0 lets
 * Room assign the key on insert.
 */
package com.garvavia.lovequotes.data.db.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.support.annotation.NonNull

@Entity(tableName = "notifications")
data class Notification(
    @PrimaryKey(autoGenerate = true)
    @NonNull
    val id: Int = 0,
    val date: String,
    val quote: Quote
)
