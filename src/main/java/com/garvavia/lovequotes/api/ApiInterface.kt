/*
 * Declares the quotes service's HTTP endpoints for Retrofit and exposes one shared implementation
 * through getInstance. The companion builds the Retrofit proxy lazily and wraps it in an object
 * that delegates every method to the proxy. The exceptions are the two paged author and tag
 * lookups, which it maps onto their annotated twins with the arguments swapped. Callbacks of
 * enqueued calls run on the main looper.
 */
package com.garvavia.lovequotes.api

import android.os.Handler
import android.os.Looper
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.app.App
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.model.AuthorResponse
import com.garvavia.lovequotes.model.QuoteResponse
import com.garvavia.lovequotes.model.SearchResponse
import com.garvavia.lovequotes.model.TagResponse
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The quotes API. Pages are sent as strings; count types are AppConstants.FAVORITE and VIEW.
 */
interface ApiInterface {

    @GET("quotes/daily")
    fun getDailyQuotes(): Call<List<Quote>>

    @GET("quotes/notification")
    fun getDailyNotification(): Call<Quote>

    /**
     * Each paged list sends the page as the query parameter named by AppConstants.PAGE, e.g.
     * getQuotes("2") asks for page 2 of quotes.
     */
    @GET("quotes")
    fun getQuotes(@Query(AppConstants.PAGE) page: String): Call<QuoteResponse>

    @GET("quotes/popular")
    fun getPopularQuotes(@Query(AppConstants.PAGE) page: String): Call<QuoteResponse>

    @GET("quotes/most_viewed")
    fun getMostViewedQuotes(@Query(AppConstants.PAGE) page: String): Call<QuoteResponse>

    @GET("authors")
    fun getAuthors(@Query(AppConstants.PAGE) page: String): Call<AuthorResponse>

    @GET("tags")
    fun getTags(@Query(AppConstants.PAGE) page: String): Call<TagResponse>

    /** Retrofit takes no @Path after a @Query, so these two forward to quotesByAuthor/quotesByTag. */
    fun getQuotesByAuthor(page: String, id: String): Call<QuoteResponse>

    /**
     * Neither this nor getQuotesByAuthor has an HTTP annotation, so only the wrapper built in the
     * companion can serve them. Called on the bare Retrofit proxy, they would fail.
     */
    fun getQuotesByTag(page: String, id: String): Call<QuoteResponse>

    /**
     * getQuotesByAuthor("2", "3") arrives here as quotesByAuthor("3", "2") and requests
     * authors/3/quotes for page 2.
     */
    @GET("authors/{id}/quotes")
    fun quotesByAuthor(@Path("id") id: String, @Query(AppConstants.PAGE) page: String): Call<QuoteResponse>

    @GET("tags/{id}/quotes")
    fun quotesByTag(@Path("id") id: String, @Query(AppConstants.PAGE) page: String): Call<QuoteResponse>

    @GET("search")
    fun searchAll(@Query(AppConstants.QUERY_KEYWORD) query: String): Call<SearchResponse>

    @GET("search/quotes")
    fun searchQuotes(
        @Query(AppConstants.QUERY_KEYWORD) query: String,
        @Query(AppConstants.PAGE) page: String
    ): Call<QuoteResponse>

    /**
     * Sends no body and ignores the reply body; type and id fill the two path segments in that
     * order.
     */
    @POST("count/{type}/{id}")
    fun incrementCount(@Path("type") type: String, @Path("id") id: String): Call<Void>

    companion object {
        // lazy defaults to synchronized initialization, so concurrent first calls still build one
        // instance. App.instance must exist by then, because the base URL comes from its
        // resources.
        private val api: ApiInterface by lazy {
            // Retrofit requires this base URL to end with a slash. The endpoint paths above have
            // no leading slash, so they resolve relative to it.
            val service = Retrofit.Builder()
                .baseUrl(App.instance.getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                // Retrofit picks the main thread only on Dalvik; this also holds under Robolectric.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
                .create(ApiInterface::class.java)
            // Interface delegation forwards every method not overridden here to the Retrofit
            // proxy.
            object : ApiInterface by service {
                override fun getQuotesByAuthor(page: String, id: String): Call<QuoteResponse> {
                    return service.quotesByAuthor(id, page)
                }

                override fun getQuotesByTag(page: String, id: String): Call<QuoteResponse> {
                    return service.quotesByTag(id, page)
                }
            }
        }

        /** Built once, from the base URL string resource. */
        fun getInstance(): ApiInterface {
            return api
        }
    }
}
