/*
 * Plays one Movie with the Leanback video fragment. onCreate reads the Movie from the hosting
 * activity's intent, builds a MediaPlayerAdapter and wraps it in a transport-control glue. The
 * glue shows the title and subtitle in this fragment, and playback starts once the video URL is
 * prepared. Pausing the fragment pauses that glue.
 */
package com.garbezo.iptvapp

import android.net.Uri
import android.os.Bundle
import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.app.VideoSupportFragmentGlueHost
import androidx.leanback.media.MediaPlayerAdapter
import androidx.leanback.media.PlaybackTransportControlGlue

/*
 * Plays the selected movie's video via VideoSupportFragment.
 */
class PlaybackVideoFragment : VideoSupportFragment() {

    /**
     * Set in onCreate(). onPause() calls it, so onPause() must not run before onCreate().
     */
    private lateinit var mTransportControlGlue: PlaybackTransportControlGlue<MediaPlayerAdapter>

    override fun onPause() {
        super.onPause()
        mTransportControlGlue.pause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = this.activity
        val intent = activity?.intent
        // The activity's intent must carry a Movie under "Movie"; a missing activity or extra
        // makes this non-null cast throw.
        val movie = intent?.getSerializableExtra("Movie") as Movie
        val title = movie.title
        val subtitle = movie.subtitle
        val videoUrl = movie.videoUrl

        val glueHost = VideoSupportFragmentGlueHost(this@PlaybackVideoFragment)

        val playerAdapter = MediaPlayerAdapter(this.activity)

        mTransportControlGlue = PlaybackTransportControlGlue(this.activity, playerAdapter)
        mTransportControlGlue.apply {
            // Binding the host attaches the glue's controls and video surface to this fragment.
            host = glueHost
        }
        mTransportControlGlue.title = title
        mTransportControlGlue.subtitle = subtitle
        // Called before the data source is set, so playback begins as soon as the adapter finishes
        // preparing the URL.
        mTransportControlGlue.playWhenPrepared()
        playerAdapter.setDataSource(Uri.parse(videoUrl))
    }
}
