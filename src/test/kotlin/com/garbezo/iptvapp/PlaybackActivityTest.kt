/*
 * Checks the movie screen and the Movie type: the activity plays an intent's Movie through the
 * fragment's transport glue, and Movie compares and prints by its fields.
 */
package com.garbezo.iptvapp

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlaybackActivityTest {
    private fun movie() = Movie().apply {
        id = 7; title = "Película"; subtitle = "Estreno"; backgroundImageUrl = "b"; cardImageUrl = "c"
        videoUrl = "http://127.0.0.1:9/movie.mp4"; description = "d"
    }

    @Test
    fun playsTheMovieAndPausesWithTheFragment() {
        val app = RuntimeEnvironment.getApplication()
        // Registers a 60 s clip for the movie's URL with Robolectric's media player, so preparing
        // it needs no network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(movie().videoUrl)), ShadowMediaPlayer.MediaInfo(60_000, 100))
        val activity = Robolectric.buildActivity(PlaybackActivity::class.java,
            Intent(app, PlaybackActivity::class.java).putExtra("Movie", movie())).setup()
        val fragment = activity.get().supportFragmentManager.findFragmentById(android.R.id.content) as PlaybackVideoFragment
        // The surface is signalled by hand, then 1 s passes so the position moves past 0.
        Host.surfaceCreated(fragment)
        Host.advance(1_000)
        val glue = Host.glue(fragment)
        assertEquals(listOf("Película", "Estreno"), listOf(glue.title, glue.subtitle))
        assertTrue(glue.isPlaying && glue.playerAdapter.currentPosition > 0)

        // Pausing the activity stops the glue; recreating it must leave a single playback
        // fragment, not add a second.
        activity.pause()
        assertFalse(glue.isPlaying)
        activity.recreate()
        assertEquals(1, activity.get().supportFragmentManager.fragments.count { it is PlaybackVideoFragment })
    }

    @Test
    fun movieEqualityAndText() {
        assertEquals(movie(), movie())
        assertEquals(movie().hashCode(), movie().hashCode())
        // Description and id both count for equality, and a null title differs from a set one in
        // either order.
        assertNotEquals(movie(), movie().apply { description = "other" })
        assertNotEquals(movie(), movie().apply { id = 8 })
        assertNotEquals(movie().apply { title = null }, movie())
        assertNotEquals(movie(), movie().apply { title = null })
        assertEquals(movie().apply { title = null }, movie().apply { title = null })
        // toString lists id, title, video URL and both image URLs, leaving out subtitle and
        // description.
        assertEquals("Movie{id=7, title='Película', videoUrl='http://127.0.0.1:9/movie.mp4', backgroundImageUrl='b', cardImageUrl='c'}",
            movie().toString())
    }
}
