/*
 * Declares the Room database that stores quotes and notifications in one file and hands out one
 * lazily built instance of it. Entity fields of custom types pass through Converters as JSON text.
 * Callers reach the two DAOs through getInstance().
 */
package com.garvavia.lovequotes.data.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters

import com.garvavia.lovequotes.app.App
import com.garvavia.lovequotes.data.db.dao.FavoriteDao
import com.garvavia.lovequotes.data.db.dao.NotificationDao
import com.garvavia.lovequotes.data.db.entity.Notification
import com.garvavia.lovequotes.data.db.entity.Quote

/**
 * There is one schema version and no migrations are given here. With exportSchema false, no schema
 * file is written at build time.
 */
@Database(entities = [Quote::class, Notification::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun favoriteDao(): FavoriteDao
    abstract fun notificationDao(): NotificationDao

    companion object {

        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * The volatile read skips the lock once the database is built. The second check inside the
         * lock stops two threads that both saw null from building two databases.
         */
        fun getInstance(): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase().also { INSTANCE = it }
            }

        /**
         * This uses the application object as the context, so App.instance must already be set;
         * reading it earlier throws.
         */
        private fun buildDatabase(): AppDatabase =
            Room.databaseBuilder(App.instance, AppDatabase::class.java, "favorite.db")
                .build()
    }

}
