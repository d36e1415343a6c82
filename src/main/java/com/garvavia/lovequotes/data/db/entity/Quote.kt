/*
 * Quote that is both a row of the favorites table, keyed by its id string, and Parcelable, so it
 * can be written into a Parcel along with its author and tags.
 */
package com.garvavia.lovequotes.data.db.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.os.Parcelable
import android.support.annotation.NonNull

import kotlinx.android.parcel.Parcelize

@Entity(tableName = "favorites")
@Parcelize
data class Quote(
    @PrimaryKey
    @NonNull
    val id: String,
    val quote: String,
    val background_url: String,
    val author: Author,
    val tags: ArrayList<Tag>
) : Parcelable
