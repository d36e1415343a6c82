/*
 * Parcelable author carried inside a Quote; quote_count may be null.
 */
package com.garvavia.lovequotes.data.db.entity

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Author(
    val id: String,
    val name: String,
    val quote_count: String?
) : Parcelable
