/*
 * One page of tags parsed by Gson, with the snake_case JSON keys mapped onto the inherited page
 * counters.
 */
package com.garvavia.lovequotes.model

import com.garvavia.lovequotes.data.db.entity.Tag
import com.google.gson.annotations.SerializedName

data class TagResponse(
    @SerializedName("current_page")
    override val currentPage: Int,

    @SerializedName("total_page")
    override val totalPage: Int,

    val tags: ArrayList<Tag>

) : PagingResponse()
