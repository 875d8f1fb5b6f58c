/*
 * Plays the URL passed as the "stream_url" extra full screen with ExoPlayer, with no on-screen
 * controls and a spinner while loading. A playback error or the end of the stream queues a delayed
 * reload of the same URL, allowing at most maxRetries attempts since playback last reached the
 * ready state. onStop cancels pending reloads and stops the player, onStart prepares it again, and
 * onDestroy releases it. Without a URL no player is built, and each player call then does nothing
 * through its null-safe call.
 */
package com.garbezo.iptvapp

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class PlayerActivity : ComponentActivity() {

    private var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView
    private lateinit var loadingSpinner: ProgressBar

    private var streamUrl: String? = null
    /**
     * Counts reloads since the player last became ready. After 5 failures in a row, with no ready
     * state between them, retryPlayback stops queuing more.
     */
    private var retryCount = 0
    private val maxRetries = 5
    /**
     * Bound to the main looper, so delayed reloads run on the thread that built the player and
     * changes the views.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.playerView)
        loadingSpinner = findViewById(R.id.loadingSpinner)

        streamUrl = intent.getStringExtra("stream_url")

        streamUrl?.let { url ->
            loadingSpinner.visibility = View.VISIBLE

            player = ExoPlayer.Builder(this)
                .setHandleAudioBecomingNoisy(true)
                .build()

            playerView.player = player
            // Hides the built-in transport controls; the screen shows only video and the spinner.
            playerView.useController = false

            val mediaItem = MediaItem.fromUri(Uri.parse(url))
            player?.setMediaItem(mediaItem)
            player?.prepare()
            player?.playWhenReady = true

            player?.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        Player.STATE_BUFFERING -> loadingSpinner.visibility = View.VISIBLE
                        Player.STATE_READY -> {
                            loadingSpinner.visibility = View.GONE
                            // Resetting here gives a full budget again: for example 3 failures
                            // followed by a successful load brings the count back to 0, allowing 5
                            // more.
                            retryCount = 0
                        }
                        // The end of the stream is handled like a failure: the same URL is loaded
                        // again.
                        Player.STATE_ENDED -> retryPlayback()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    retryPlayback()
                }
            })
        }
    }

    private fun retryPlayback() {
        // For example, with maxRetries 5 the calls that find retryCount at 0 through 4 each queue
        // a reload, and the call that finds 5 returns here.
        if (retryCount >= maxRetries) return

        retryCount++
        loadingSpinner.visibility = View.VISIBLE

        // Runs 2000 ms later on the main looper. onStop removes it if it is still pending.
        handler.postDelayed({
            streamUrl?.let {
                val mediaItem = MediaItem.fromUri(it)
                // Replaces the current item with a fresh one for the same URL; prepare then loads
                // it from the start.
                player?.setMediaItem(mediaItem)
                player?.prepare()
            }
        }, 2000)
    }

    // Stopped, the player lets go of the stream and keeps its item; back on screen it loads it again.
    override fun onStart() {
        super.onStart()
        player?.prepare()
    }

    override fun onStop() {
        super.onStop()
        // A null token removes every pending callback and message on this handler, including any
        // queued reload.
        handler.removeCallbacksAndMessages(null)
        player?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        // Cleared so that later null-safe player calls do nothing on the released instance.
        player = null
    }
}
