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
     * Set in y(). E() calls it, so E() must not run before y().
     */
    private lateinit var mTransportControlGlue: PlaybackTransportControlGlue<MediaPlayerAdapter>

    override fun E() {
        super.E()
        mTransportControlGlue.j()
    }

    override fun y(savedInstanceState: Bundle?) {
        super.y(savedInstanceState)

        val activity = this.i()
        val intent = activity?.intent
        // The non-null cast throws if the "Movie" extra is missing or is not a Movie.
        val movie = intent?.getSerializableExtra("Movie") as Movie
        val title = movie.title
        val subtitle = movie.subtitle
        val videoUrl = movie.videoUrl

        val glueHost = VideoSupportFragmentGlueHost(this@PlaybackVideoFragment)

        val playerAdapter = MediaPlayerAdapter(this.i())

        // The glue is built on the same adapter that gets the data source below, so its controls
        // drive that player.
        mTransportControlGlue = PlaybackTransportControlGlue(this.i(), playerAdapter)
        mTransportControlGlue.apply {
            host = glueHost
        }
        mTransportControlGlue.title = title
        mTransportControlGlue.subtitle = subtitle
        mTransportControlGlue.l()
        playerAdapter.setDataSource(Uri.parse(videoUrl))
    }
}
