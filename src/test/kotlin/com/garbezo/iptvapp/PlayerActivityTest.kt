/*
 * Checks the bare stream player: it plays the stream_url extra without controls, hides its spinner
 * once ready, reloads after each end, stops and resumes with the screen, and gives up on a stream
 * that keeps failing.
 */
package com.garbezo.iptvapp

import android.content.Intent
import android.view.View
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val panel = Host.panel()
    private var ready = 0
    private var errors = 0
    /**
     * The spinner's visibility at the latest READY state, read inside the listener.
     */
    private var spinnerWhenReady = View.VISIBLE

    @After
    fun stop() = panel.stop()

    private fun launch(url: String?) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("stream_url", url)).setup()

    /**
     * Adds the counting listener to the view's player and returns that player.
     */
    private fun watch(activity: PlayerActivity) = activity.findViewById<PlayerView>(R.id.playerView).player!!.apply {
        addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state != Player.STATE_READY) return
                ready++
                spinnerWhenReady = activity.findViewById<View>(R.id.loadingSpinner).visibility
            }
            override fun onPlayerError(error: PlaybackException) { errors++ }
        })
    }

    @Test
    fun playsWithoutControlsAndReloadsAfterEachEnd() {
        val activity = launch(panel.url + "live/noticias.wav")
        assertFalse(activity.get().findViewById<PlayerView>(R.id.playerView).useController)
        val player = watch(activity.get())
        assertTrue(Host.until { ready == 1 })
        assertEquals(View.GONE, spinnerWhenReady)
        // Each one-second stream ends and reloads, so 30 s bring well over six READY states.
        Host.advance(30_000)
        assertTrue("a good start resets the count of reloads", ready > 6)
        // Stopping the screen leaves the player idle; starting it again brings READY back.
        activity.pause().stop()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        val readyBefore = ready
        activity.start().resume()
        assertTrue("playback comes back with the screen", Host.until { ready > readyBefore })
    }

    @Test
    fun streamDownIsReloadedFiveTimesThenLeft() {
        panel.setStreamDown("/live/cine.wav", true)
        val activity = launch(panel.url + "live/cine.wav")
        watch(activity.get())
        // Each 404 counts one error: the first try plus five reloads make six, after which the
        // spinner stays up.
        Host.advance(60_000)
        assertEquals(6, errors)
        assertEquals(View.VISIBLE, activity.get().findViewById<View>(R.id.loadingSpinner).visibility)
        // A missing stream_url leaves the view with no player.
        assertNull(launch(null).get().findViewById<PlayerView>(R.id.playerView).player)
    }
}
