/*
 * Hosts PlaybackVideoFragment in the activity's content area. The fragment is added only on first
 * creation; after recreation the fragment manager restores the existing one, so adding it again
 * would stack a second copy.
 */
package com.garbezo.iptvapp

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/*
 * Loads PlaybackVideoFragment.
 */
class PlaybackActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                replace(android.R.id.content, PlaybackVideoFragment())
            }.commit()
        }
    }
}
