// Stand-in for the Android TV device: Robolectric hosts the app, launches MainActivity from its
// launcher intent with the base-URL setting pointed at -Dserver, runs the main looper in step with
// real time for -Dseconds and prints what the screen shows whenever it changes. Start: see the README.
package signage

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.velnelio.screenstore.R
import com.velnelio.screenstore.ScreenStoreApp
import com.velnelio.screenstore.data.PlayableItem
import com.velnelio.screenstore.ui.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as ScreenStoreApp
        app.devicePrefs.baseUrl = System.getProperty("server")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val end = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
        var last = System.currentTimeMillis()
        var shown = ""
        while (last < end) {
            Thread.sleep(100)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            val screen = describeScreen(activity)
            if (screen != shown) println("[screen] $screen")
            shown = screen
        }
    }
}

/** What the screen shows: the visible panel and its texts, or the media file on show. */
fun describeScreen(activity: Activity): String {
    fun view(id: Int): View = activity.findViewById(id)!!
    fun text(id: Int) = (view(id) as TextView).text
    return when {
        view(R.id.sleepOverlay).visibility == View.VISIBLE -> "sleep overlay: ${text(R.id.sleepOverlay)}"
        view(R.id.setupPanel).visibility == View.VISIBLE ->
            "setup panel: code ${text(R.id.deviceCode)} / ${text(R.id.waitingText)}"
        else -> {
            fun field(owner: Any, name: String) =
                owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
            val player = field(activity, "playlistPlayer")!!
            val item = (field(player, "items") as List<*>).getOrNull(field(player, "index") as Int)
            val file = (item as PlayableItem?)?.filePath?.substringAfterLast('/')
            when {
                view(R.id.imageView).visibility == View.VISIBLE -> "image $file"
                view(R.id.playerView).visibility == View.VISIBLE -> "video $file"
                else -> "blank"
            }
        }
    }
}
