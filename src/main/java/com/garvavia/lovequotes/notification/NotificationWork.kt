/*
 * Runs as a background job that posts at most one quote notification a day, with the quote fetched
 * from the API and its background image. doWork checks the hour and asks the repository whether
 * today's date string is recorded. If it is not, getQuote fetches the quote, and
 * triggerNotification downloads the image, posts the notification and records the day. These steps
 * hop between threads through doAsync, uiThread and Retrofit callbacks, so doWork blocks on a
 * one-shot latch until one of them calls finish.
 */
package com.garvavia.lovequotes.notification

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.util.Log

import androidx.navigation.NavDeepLinkBuilder
import androidx.work.Worker

import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.api.ApiInterface
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.DataRepository
import com.garvavia.lovequotes.data.db.entity.Notification
import com.garvavia.lovequotes.data.db.entity.Quote

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@SuppressLint("SimpleDateFormat")
class NotificationWork : Worker() {
    /**
     * Formats the day key for the once-per-day rule. The same pattern is used both to look the day
     * up and to record it, and Locale.US keeps the month abbreviation fixed whatever the device
     * language, so the two strings match.
     */
    private val dateFormatter: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)

    private val mRepo: DataRepository by lazy { DataRepository.getInstance()!! }

    /**
     * Counted down by [finish] once the check, fetch and notification have ended; doWork waits for
     * it and reports [result].
     */
    private val finished = CountDownLatch(1)
    /**
     * finish writes this just before counting the latch down, so doWork reads the stored value
     * after await. It stays SUCCESS when no step runs.
     */
    private var result = Worker.WorkerResult.SUCCESS

    /**
     * Every path through the check, fetch and image steps ends with one call here, which releases
     * doWork.
     */
    private fun finish(workerResult: Worker.WorkerResult) {
        result = workerResult
        finished.countDown()
    }

    override fun doWork(): Worker.WorkerResult {
        // The hour is in 24-hour form. At 21:45 it is 21 and passes the check below. At 22:00 it
        // is 22, so doWork returns the default SUCCESS at once without waiting on the latch.
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        Log.d("NotificationWork", "work fired")
        // Only notify between 9:00 and 21:59, and at most once per day
        if (currentHour in 9..21) {
            doAsync {
                val alreadyAdded = mRepo.isNotificationAdded(dateFormatter.format(Date()))
                uiThread {
                    if (!alreadyAdded) {
                        getQuote()
                    } else {
                        finish(Worker.WorkerResult.SUCCESS)
                    }
                }
            }
            // The work ends only when the check, fetch and notification have, and a failed fetch
            // or image is reported as RETRY.
            finished.await()
        }
        return result
    }

    @Throws(IOException::class)
    private fun log() {
        val dateFormat = SimpleDateFormat("dd MMM yyyy 'at' hh:mm aaa", Locale.getDefault())
        val formattedDate = dateFormat.format(Date())
        val folder = File(Environment.getExternalStorageDirectory().toString() + "/TestLogFolder")
        val logFolder = File(folder.toString() + "/log")
        val logFile = File(logFolder, "$formattedDate.txt")
        if (!folder.exists()) {
            folder.mkdir()
        }
        if (!logFolder.exists()) {
            logFolder.mkdir()
        }
        val fileWriter = FileWriter(logFile, true)
        val bufferedWriter = BufferedWriter(fileWriter)
        val date = Date()
        val currentTime = "Logged at" + date.hours + ":" + date.minutes + ":" + date.seconds
        bufferedWriter.write(currentTime)
        bufferedWriter.close()
    }


    internal fun getQuote() {
        val call = ApiInterface.getInstance().getDailyNotification()

        // enqueue returns immediately and the outcome arrives in one of the callbacks below, so
        // getQuote itself never ends the work.
        call.enqueue(object : Callback<Quote> {
            override fun onResponse(call: Call<Quote>?, response: Response<Quote>) {
                if (response.isSuccessful) {
                    val quote = response.body()

                    if (quote != null) {
                        // The day is recorded by triggerNotification once the notification is
                        // posted, so a failed image download leaves it to be tried again.
                        triggerNotification(quote)
                        return
                    }
                }
                // This is reached for a non-2xx response or a null body. RETRY has WorkManager run
                // the job again later.
                finish(Worker.WorkerResult.RETRY)
            }

            override fun onFailure(call: Call<Quote>?, t: Throwable?) {
                finish(Worker.WorkerResult.RETRY)
            }
        })
    }

    @SuppressLint("RestrictedApi")
    internal fun triggerNotification(quote: Quote) {
        // Tapping the notification opens the quoteDetails destination of nav_graph, with the quote
        // passed under AppConstants.QUOTE.
        val pendingIntent = NavDeepLinkBuilder(applicationContext)
            .setGraph(R.xml.nav_graph)
            .setDestination(R.id.quoteDetails)
            .setArguments(bundleOf(AppConstants.QUOTE to quote))
            .createPendingIntent()

        val notificationBuilder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_quote)
            .setContentTitle(NOTIFICATION_TITLE)
            .setContentText(quote.quote)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)


        // The image download blocks, so it runs in the background. The builder is completed on the
        // main thread once the bitmap returns.
        doAsync {
            val bitmap = getBitmapFromURL(quote.background_url)
            uiThread {
                // The notification is posted, and the day recorded, only when the image decodes. A
                // null bitmap from a failed request or unreadable data means no notification.
                if (bitmap != null) {
                    notificationBuilder.setLargeIcon(bitmap)
                    notificationBuilder.setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                    )

                    val notificationManager = NotificationManagerCompat.from(applicationContext)
                    // This is called before each notify, because on Android O and later a
                    // notification posted without its channel is not shown.
                    createNotificationChannel()
                    // The quote id string is parsed as the notification id, so "42" posts id 42. A
                    // later quote with the same id replaces that notification rather than adding
                    // another.
                    notificationManager.notify(Integer.parseInt(quote.id), notificationBuilder.build())
                    // finish comes after the record is written, so a SUCCESS run has stored the
                    // day before the next run's check.
                    doAsync {
                        mRepo.addNotification(
                            Notification(
                                date = dateFormatter.format(Date()), quote = quote
                            )
                        )
                        finish(Worker.WorkerResult.SUCCESS)
                    }
                } else {
                    finish(Worker.WorkerResult.RETRY)
                }
            }
        }

    }

    private fun getBitmapFromURL(strURL: String): Bitmap? {
        return try {
            // A malformed address throws MalformedURLException, which is an IOException, so the
            // catch below handles it too.
            val url = URL(strURL)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            // use closes the stream even if decoding throws. decodeStream returns null for data it
            // cannot decode, and triggerNotification treats that like a failed request.
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    internal fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel constant serves as both the id and the user-visible name, at default
            // importance.
            val notificationChannel =
                NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT)

            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(notificationChannel)
        }
    }

    companion object {
        const val NOTIFICATION_CHANNEL = "GARVAVIA NOTIFICATION CHANNEL"
        const val NOTIFICATION_TITLE = "Daily Quote"
    }
}
