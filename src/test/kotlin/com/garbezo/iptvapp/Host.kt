package com.garbezo.iptvapp

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.leanback.media.MediaPlayerAdapter
import androidx.leanback.media.PlaybackTransportControlGlue
import org.robolectric.Shadows.shadowOf
import panelstub.PanelStub
import java.security.Permission
import java.time.Duration

/** The host's side of running the app: Robolectric's looper and clock, and the panel stand-in. */
object Host {
    init {
        // Android's VM calls itself Dalvik: Retrofit then answers on the main looper, as on a device.
        System.setProperty("java.vm.name", "Dalvik")
    }

    /** Starts the panel stand-in and points the app at it. */
    fun panel(dataFile: String = "stubs/panel.json", port: Int = 0) =
        PanelStub(dataFile, port).also { System.setProperty("iptv.panel.url", it.url) }

    /** Moves the clock on a little at a time, waiting in real time for the network, until [done] or [ms]. */
    fun until(ms: Long = 30_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Moves the host's clock on in small steps, so that the players' threads keep up. */
    fun advance(ms: Long) = repeat((ms / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }

    /** Runs [block] with exitProcess refused; gives the exit status it asked for, or null. */
    fun exitStatus(block: () -> Unit): Int? {
        var status: Int? = null
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(code: Int) { status = code; throw SecurityException("exit $code") }
        })
        try { block() } catch (_: SecurityException) { } finally { System.setSecurityManager(null) }
        return status
    }

    /** The channel names that the drawer shows, one per laid-out row. */
    fun rows(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recyclerChannels)
        ?.let { list -> (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() } }

    /** The host never makes a SurfaceView's surface: tell the movie fragment that it exists. */
    fun surfaceCreated(fragment: PlaybackVideoFragment) {
        val holder = shadowOf(fragment.surfaceView).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }

    @Suppress("UNCHECKED_CAST")
    fun glue(fragment: PlaybackVideoFragment) = PlaybackVideoFragment::class.java.getDeclaredField("mTransportControlGlue")
        .apply { isAccessible = true }.get(fragment) as PlaybackTransportControlGlue<MediaPlayerAdapter>
}
