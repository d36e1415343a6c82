/*
 * The start command's host part (README, "Start"): starts the API stand-in, then App and the
 * manifest's launcher activity under Robolectric, runs the main looper until the daily quotes (or
 * the error text) show, prints what the screen shows and, where native graphics can draw, writes
 * target/main-screen.png. Run by `mvn test -Dstart`; it drives nothing else.
 */
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import androidx.work.impl.WorkManagerInitializer
import apistub.ApiStub
import com.garvavia.lovequotes.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        ApiStub.start(Uri.parse(app.getString(R.string.api_base_url)).port)
        Robolectric.setupContentProvider(WorkManagerInitializer::class.java, "${app.packageName}.workmanager-init")
        // Launches whichever activity the manifest marks as the launcher, found by class name from
        // the launch intent.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvRandomQuotes)
        val error = activity.findViewById<View>(R.id.lytNetError)
        // Waits up to 20 seconds, running the looper every 50 ms, until the daily list has rows or
        // the error layout is visible. A missing view counts as empty or hidden.
        val end = System.currentTimeMillis() + 20_000
        while ((list?.adapter?.itemCount ?: 0) == 0 && error?.visibility != View.VISIBLE &&
            System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // One more looper run so rows posted by the last load are bound.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // Measures and lays out the window at a fixed 1080 by 1920, so rows exist as children and
        // the bitmap has a size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        println("Title: " + (activity as AppCompatActivity).supportActionBar?.title)
        if (error?.visibility == View.VISIBLE) {
            println("Error: " + activity.findViewById<TextView>(R.id.tvErrorMessage).text)
        }
        // Prints only the rows laid out as children, not every item in the adapter.
        for (i in 0 until (list?.childCount ?: 0)) {
            val row = list!!.getChildAt(i)
            println("Quote: " + row.findViewById<TextView>(R.id.tvQuote)?.text +
                " - " + row.findViewById<TextView>(R.id.tvAuthor)?.text)
        }
        // Draws the screen to a bitmap only when the graphicsMode property is NATIVE.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/main-screen.png")
        }
    }
}
