/*
 * Search result that combines a paged set of quotes with unpaged lists of authors and tags.
 */
package com.garvavia.lovequotes.model

import com.garvavia.lovequotes.data.db.entity.Author
import com.garvavia.lovequotes.data.db.entity.Tag

data class SearchResponse(
    val quote: QuoteResponse,
    val authors: ArrayList<Author>,
    val tags: ArrayList<Tag>
)
