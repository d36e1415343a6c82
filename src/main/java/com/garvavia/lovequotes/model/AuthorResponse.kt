/*
 * One page of authors parsed by Gson, with the page counters shared through PagingResponse.
 */
package com.garvavia.lovequotes.model

import com.garvavia.lovequotes.data.db.entity.Author
import com.google.gson.annotations.SerializedName

data class AuthorResponse(
    @SerializedName("current_page")
    override val currentPage: Int,

    @SerializedName("total_page")
    override val totalPage: Int,

    val authors: ArrayList<Author>

) : PagingResponse()
