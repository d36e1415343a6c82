/*
 * Puts the database's favorite and notification DAOs behind one shared object. Notification calls
 * and getCount run on the caller's thread. toggleFavorite switches to a background thread and also
 * bumps a remote counter when a quote is added. getFavorites turns the stored favorites into a
 * paged QuoteResponse with 30 per page.
 */
package com.garvavia.lovequotes.data.db

import com.garvavia.lovequotes.api.ApiInterface
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.entity.Notification
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.model.QuoteResponse

import org.jetbrains.anko.doAsync

class DataRepository(private val mDatabase: AppDatabase) {


    companion object {
        private var INSTANCE: DataRepository? = null
        /**
         * This builds the repository on the first call from the shared AppDatabase. The inner
         * check keeps two first callers from each creating a repository.
         */
        fun getInstance(): DataRepository? {
            if (INSTANCE == null) {
                synchronized(DataRepository::class) {
                    if (INSTANCE == null) {
                        INSTANCE = DataRepository(AppDatabase.getInstance())
                    }
                }
            }
            return INSTANCE
        }
    }

    fun addNotification(notification: Notification) {
        mDatabase.notificationDao().addNotification(notification)
    }

    fun removeNotification(notification: Notification) {
        mDatabase.notificationDao().removeNotification(notification)
    }

    fun removeAllNotifications() {
        mDatabase.notificationDao().deleteAll()
    }

    fun isNotificationAdded(date: String): Boolean {
        // This is true only when exactly one notification has this date. A count of zero, or of
        // two or more, gives false.
        return mDatabase.notificationDao().getDateCount(date) == 1
    }

    fun getNotifications(): List<Notification> {
        return mDatabase.notificationDao().getNotifications()
    }

    fun getCount(id: String): Int {
        return mDatabase.favoriteDao().getCount(id)
    }

    fun toggleFavorite(quote: Quote) {
        // Runs off the calling thread, so the change is not yet visible when this returns. Toggles
        // run one at a time, so two quick taps add and then remove.
        doAsync {
            synchronized(this@DataRepository) {
                // A count of zero means the quote is not stored yet, so this toggle adds it.
                if (mDatabase.favoriteDao().getCount(quote.id) == 0) {
                    mDatabase.favoriteDao().addFavorite(quote)
                    // The remote favorite counter is bumped only when a quote is added. Removing a
                    // quote leaves it unchanged.
                    ApiInterface.getInstance().incrementCount(AppConstants.FAVORITE, quote.id)
                        .execute()
                } else {
                    mDatabase.favoriteDao().removeFavorite(quote)
                }
            }
        }
    }

    fun getFavorites(page: Int): QuoteResponse {
        val size = mDatabase.favoriteDao().getFavoriteCount()
        return QuoteResponse(
            page,
            if (size % 30 == 0) size / 30 else size / 30 + 1,
            ArrayList(mDatabase.favoriteDao().getFavorites((page - 1) * 30))
        )
    }

}
