/*
 * Control runs through one chain: run builds the intent from system properties and starts the
 * activity, follows at most one activity it starts, signals movie surfaces and moves the clock on,
 * then show prints and captures the screen, with views giving show the flattened tree to filter.
 */
package com.garbezo.iptvapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.media3.ui.PlayerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * Runs the app in its host, Robolectric, as README shows: not a test, and the test command leaves it out.
 * Starts the panel stand-in on 127.0.0.1 with the shipped data, launches -Dactivity (MainActivity by
 * default) with the extras given (-Dstream_url, -Dstatus, or -Dtitle -Dsubtitle -DvideoUrl for a Movie),
 * starts any activity that one starts, moves the clock on and prints what is on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // The port defaults to 8765 so the printed URLs stay the same between runs; -Dport
        // overrides it.
        val panel = Host.panel(port = Integer.getInteger("port", 8765))
        val intent = Intent(app, Class.forName("com.garbezo.iptvapp." + System.getProperty("activity", "MainActivity")))
        // Only properties that are set become extras; unset ones are left out.
        for (extra in listOf("stream_url", "status")) System.getProperty(extra)?.let { intent.putExtra(extra, it) }
        System.getProperty("videoUrl")?.let { url ->
            intent.putExtra("Movie", Movie().apply {
                title = System.getProperty("title"); subtitle = System.getProperty("subtitle"); videoUrl = url
            })
            // A Movie's URL gets a 60 s clip registered, as Robolectric's media player has no real
            // sources.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(60_000, 100))
        }
        var activity: Activity = Robolectric.buildActivity(intentClass(intent), intent).setup().get()
        // Waits up to 3 s for the activity to finish, as a refused status makes it do, then
        // follows the activity it started, if any.
        Host.until(3_000) { activity.isFinishing }
        shadowOf(activity).nextStartedActivity?.let { activity = Robolectric.buildActivity(intentClass(it), it).setup().get() }
        // Each movie fragment's surface is signalled before the clock runs, as in the playback
        // test.
        movieFragments(activity).forEach { Host.surfaceCreated(it) }
        Host.advance(3_000)
        show(activity)
        panel.stop()
    }

    /**
     * Resolves the class named by the intent's component; an intent with no component fails here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun intentClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<Activity>

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        println("== In front: ${activity.javaClass.simpleName}" + if (activity.isFinishing) " (finishing)" else "")
        println("Texts: " + views(root).filter { it is TextView && it.isShown && it.text.isNotEmpty() }.map { (it as TextView).text })
        Host.rows(activity)?.let { println("Drawer rows: $it") }
        views(root).filterIsInstance<PlayerView>().forEach { view ->
            val player = view.player
            println("Player: " + (player?.let { "${it.currentMediaItem?.localConfiguration?.uri} " +
                listOf("", "IDLE", "BUFFERING", "READY", "ENDED")[it.playbackState] +
                " at ${it.currentPosition} of ${it.duration} ms" } ?: "none"))
        }
        movieFragments(activity).forEach {
            val glue = Host.glue(it)
            val player = shadowOf(glue.playerAdapter.mediaPlayer)
            println("Movie: ${glue.title} / ${glue.subtitle}, ${System.getProperty("videoUrl")}: ${player.state}, playing=${glue.isPlaying}")
        }
        // Drawing needs native graphics mode; any failure, such as a zero-sized root, is printed
        // rather than thrown.
        runCatching {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Written relative to the working directory, one file per activity class.
            val file = File("target/screen-${activity.javaClass.simpleName}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
        }.onFailure { println("No screenshot: $it") }
    }

    private fun movieFragments(activity: Activity) =
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty().filterIsInstance<PlaybackVideoFragment>()

    /**
     * Depth-first, each parent before its children, with the root itself included.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
