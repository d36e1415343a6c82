/*
 * Holds shared string constants: argument keys, request and error type values, a file extension
 * and a work tag.
 */
package com.garvavia.lovequotes.data

class AppConstants {

    companion object {
        const val QUERY_KEYWORD = "query"
        const val TITLE = "title"
        const val EXT_PNG = ".png"
        const val POSITION = "position"


        const val REQUEST_TYPE = "request_type"
        const val TYPE_MOST_VIEWED = "most_viewed"
        /**
         * These three type values start with a capital letter, unlike the rest, so any exact
         * string comparison must match that case.
         */
        const val TYPE_TAGS = "Tags"
        const val TYPE_AUTHORS = "Authors"
        const val TYPE_QUOTES = "Quotes"
        const val TYPE_POPULAR = "popular"
        const val TYPE_ALL = "all"
        const val PAGE = "page"
        const val TAGS = "tags"
        const val AUTHORS = "authors"
        const val QUOTES = "quotes"

        const val QUOTE_RESPONSE = "quote_response"
        const val QUOTE = "quote"
        /**
         * DataRepository.toggleFavorite passes this as the counter name to incrementCount when a
         * quote is added to favorites.
         */
        const val FAVORITE = "favorite"
        const val VIEW = "view"
        const val OBJECT = "object"
        const val ERROR_TYPE = "error_type"
        const val TYPE_NETWORK_ERROR = "network_error"
        const val TYPE_SERVER_ERROR = "server_error"

        const val NOTIFICATION_WORK_TAG = "notification_tag"


    }


}
