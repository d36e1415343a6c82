/*
 * Page counters that the author, quote and tag page responses each override with their own
 * Gson-mapped fields.
 */
package com.garvavia.lovequotes.model

abstract class PagingResponse {

    abstract val currentPage: Int

    abstract val totalPage: Int
}
