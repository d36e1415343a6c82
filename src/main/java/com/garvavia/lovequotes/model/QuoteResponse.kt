/*
 * One page of quotes parsed by Gson. Unlike the author and tag pages, it is Parcelable, and
 * @Parcelize generates the parcel code from the constructor properties.
 */
package com.garvavia.lovequotes.model

import android.os.Parcelable
import com.garvavia.lovequotes.data.db.entity.Quote
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class QuoteResponse(
    @SerializedName("current_page")
    override val currentPage: Int,

    @SerializedName("total_page")
    override val totalPage: Int,

    val quotes: ArrayList<Quote>

) : PagingResponse(), Parcelable
