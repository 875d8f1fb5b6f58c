/*
 * Drives the main live-TV screen end to end against a local PanelStub server: start-up and the
 * last channel, refused or empty answers, row clicks, search, back handling, the drawer's timer,
 * stream reconnects, an unreachable panel and focus scaling. Each test launches MainActivity
 * through start, which first sets this token's status because PanelStub answers expired otherwise,
 * and every controller is kept so stop can tear them all down along with the server.
 */
package com.garbezo.iptvapp

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    private val token = "API_TOKEN_PLACEHOLDER"
    /**
     * Reassigned by onePanel and by the unreachable-panel test, so stop closes whichever server is
     * current.
     */
    private var panel = Host.panel()
    private val launched = mutableListOf<ActivityController<MainActivity>>()
    /**
     * The app's saved channel index lives here; tests write it before start and read it after
     * clicks.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("iptv_prefs", 0)

    @After
    fun stop() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        panel.stop()
    }

    /** Launches the main screen and waits for the panel's answer to show (or [ms] for one that shows nothing). */
    private fun start(status: String = "ok", ms: Long = 30_000): MainActivity {
        panel.setStatus(token, status)
        val activity = Robolectric.buildActivity(MainActivity::class.java).also { launched += it }.setup().get()
        // Done once the activity finishes or the company name fills in; the extra 100 ms step lets
        // work posted after the answer run.
        Host.until(ms) { activity.isFinishing || activity.findViewById<TextView>(R.id.companyName).text.isNotEmpty() }
        Host.advance(100)
        return activity
    }

    private fun onePanel(json: String) {
        panel.stop()
        // Replaces the server with one reading a temporary accounts file holding json, on a fresh
        // port.
        panel = Host.panel(File.createTempFile("panel", ".json").apply { writeText(json) }.path)
    }

    private fun rows(a: MainActivity) = Host.rows(a)!!

    private fun row(a: MainActivity, i: Int) = a.findViewById<RecyclerView>(R.id.recyclerChannels).getChildAt(i)
    private fun player(a: MainActivity) = a.findViewById<PlayerView>(R.id.player_view).player!!
    private fun playing(a: MainActivity) = player(a).currentMediaItem!!.localConfiguration!!.uri.toString()
    /**
     * The drawer counts as shown only while it sits at translationX 0.
     */
    private fun drawerShown(a: MainActivity) = a.findViewById<View>(R.id.drawerContainer).translationX == 0f
    private fun search(a: MainActivity) = a.findViewById<EditText>(R.id.searchInput)

    @Test
    fun startShowsTheAccountAndPlaysTheLastChannel() {
        // Index 2 of the three rows is Cine Clásico, so that stream plays; 6.5 s later the drawer
        // has hidden itself.
        prefs.edit().putInt("last_channel_index", 2).commit()
        val a = start()
        assertEquals("Garbezo TV", a.findViewById<TextView>(R.id.companyName).text.toString())
        assertEquals(listOf("Noticias 24", "Deportes HD", "Cine Clásico"), rows(a))
        assertEquals(panel.url + "live/cine.wav", playing(a))
        assertTrue(drawerShown(a) && a.findViewById<View>(R.id.drawerContainer).visibility == View.VISIBLE)
        Host.advance(6_500)
        assertFalse(drawerShown(a))

        // Index 3 is past the three channels, and playback falls back to the first one.
        prefs.edit().putInt("last_channel_index", 3).commit()
        assertEquals(panel.url + "live/noticias.wav", playing(start()))
    }

    @Test
    fun refusedServiceOpensStatusAndFailedAnswerChangesNothing() {
        // Expired and disabled both open StatusActivity with the status extra and finish the main
        // screen.
        for (status in listOf("expired", "disabled")) {
            val a = start(status)
            val next = shadowOf(a).nextStartedActivity
            assertEquals(StatusActivity::class.java.name, next.component!!.className)
            assertEquals(status, next.getStringExtra("status"))
            assertTrue(a.isFinishing)
        }
        // With no accounts the token is unknown and gets 401, so the 3 s wait ends with nothing
        // shown, nothing started and the drawer gone.
        onePanel("""{"accounts": []}""")
        val a = start(ms = 3_000)
        assertFalse(a.isFinishing)
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(View.GONE, a.findViewById<View>(R.id.drawerContainer).visibility)
    }

    @Test
    fun rowClickPlaysSavesAndHides() {
        val a = start()
        // Clicking row 1 plays it, stores index 1, moves the selection mark and hides the drawer.
        row(a, 1).performClick()
        Host.advance(500)
        assertEquals(panel.url + "live/deportes.wav", playing(a))
        assertEquals(1, prefs.getInt("last_channel_index", -1))
        assertTrue(row(a, 1).isSelected && !row(a, 0).isSelected)
        assertFalse(drawerShown(a))

        a.findViewById<View>(R.id.searchButton).performClick()
        // With the filter on, row 0 is Cine Clásico, yet the saved index is 2, its place in the
        // full list.
        search(a).setText("cine")
        Host.advance(100)
        row(a, 0).performClick()
        Host.advance(500)
        assertEquals(panel.url + "live/cine.wav", playing(a))
        assertEquals(2, prefs.getInt("last_channel_index", -1))

        var reloads = 0
        player(a).addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) { reloads++ }
        })
        // Clicking the channel already playing must not start a new media item.
        row(a, 0).performClick()
        Host.advance(500)
        assertEquals(0, reloads)
    }

    @Test
    fun searchFiltersAndBackClosesIt() {
        val a = start()
        a.findViewById<View>(R.id.searchButton).performClick()
        assertEquals(View.VISIBLE, search(a).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.searchButton).visibility)
        // Matching ignores case; an empty query brings back all three rows.
        search(a).setText("DEPORTES")
        Host.advance(100)
        assertEquals(listOf("Deportes HD"), rows(a))
        search(a).setText("")
        Host.advance(100)
        assertEquals(3, rows(a).size)

        search(a).setText("cine")
        // Back first closes search, clearing its text and the filter, and leaves the drawer open.
        a.onBackPressed()
        Host.advance(100)
        assertEquals(View.GONE, search(a).visibility)
        assertEquals("", search(a).text.toString())
        assertEquals(3, rows(a).size)
        assertTrue(drawerShown(a))
    }

    @Test
    fun backHidesTheDrawerThenExits() {
        val a = start()
        // Back with the drawer shown hides it; the next back asks to exit with status 0, which
        // Host.exitStatus catches.
        a.onBackPressed()
        Host.advance(500)
        assertFalse(drawerShown(a))
        assertEquals(0, Host.exitStatus { a.onBackPressed() })
        assertTrue(a.isFinishing)

        // A one-channel account shows neither drawer nor search button, so the first back exits.
        onePanel("""{"accounts": [{"token": "$token", "company": "Uno", "ultra_stable": true,
            "channels": [{"id": 1, "name": "Solo", "stream": "/solo.wav"}]}]}""")
        val single = start()
        assertEquals(View.GONE, single.findViewById<View>(R.id.drawerContainer).visibility)
        assertEquals(View.GONE, single.findViewById<View>(R.id.searchButton).visibility)
        assertEquals(0, Host.exitStatus { single.onBackPressed() })
    }

    @Test
    fun keyOrTouchShowsTheDrawerAndRestartsItsTimer() {
        val a = start()
        Host.advance(6_500)
        // Each key or touch shows the drawer and restarts its hide timer: 4 s after the touch it
        // is still up, 6.5 s after it is gone.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        Host.advance(4_000)
        assertTrue(drawerShown(a))
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        Host.advance(4_000)
        assertTrue(drawerShown(a))
        Host.advance(2_500)
        assertFalse(drawerShown(a))
    }

    @Test
    fun droppedChannelReconnectsEveryFourSeconds() {
        val a = start()
        // Waits for the first channel's one-second tone to end before switching.
        assertTrue(Host.until { player(a).playbackState == Player.STATE_ENDED }) // the first channel has played
        panel.setStreamDown("/live/deportes.wav", true)
        var errors = 0
        player(a).addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors++ }
        })
        row(a, 1).performClick()
        // The downed path answers 404 and counts one error; 4 s later the reconnect text and
        // spinner show and a second attempt fails too.
        assertTrue(Host.until { errors == 1 })
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        Host.advance(4_000)
        assertEquals("Reconectando canal...", a.findViewById<TextView>(R.id.reconnectText).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.playerLoading).visibility)
        assertTrue(Host.until { errors == 2 })

        // Once the stream is back, playback reaches its end and 8 more seconds bring no new error.
        panel.setStreamDown("/live/deportes.wav", false)
        assertTrue(Host.until { player(a).playbackState == Player.STATE_ENDED })
        Host.advance(8_000)
        assertEquals(2, errors)
        assertNull(player(a).playerError)

        // Pausing the screen clears playWhenReady; resuming sets it again.
        launched[0].pause()
        assertFalse(player(a).playWhenReady)
        launched[0].resume()
        assertTrue(player(a).playWhenReady)
    }

    @Test
    fun unreachablePanelIsAskedAgainUntilItAnswers() {
        // Keeps the port so the restarted server sits where the app keeps asking.
        val port = java.net.URI(panel.url).port
        panel.stop()
        val a = start(ms = 1_000)
        // While nothing answers, the app shows the no-connection text and keeps retrying until the
        // new server replies.
        assertEquals("Sin conexión, reintentando...", a.findViewById<TextView>(R.id.reconnectText).text.toString())
        panel = Host.panel(port = port).apply { setStatus(token, "ok") }
        assertTrue(Host.until { a.findViewById<TextView>(R.id.companyName).text.isNotEmpty() })
        assertEquals(3, rows(a).size)
    }

    @Test
    fun focusedRowGrows() {
        val a = start()
        val focus = row(a, 1).onFocusChangeListener
        // Gaining focus animates the row to 1.05 within 300 ms; losing it brings it back to 1.
        focus.onFocusChange(row(a, 1), true)
        Host.advance(300)
        assertEquals(1.05f, row(a, 1).scaleX, 0.001f)
        focus.onFocusChange(row(a, 1), false)
        Host.advance(300)
        assertEquals(1f, row(a, 1).scaleY, 0.001f)
    }
}
