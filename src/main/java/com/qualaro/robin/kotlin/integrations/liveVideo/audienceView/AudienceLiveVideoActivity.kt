/*
 * Hosts AudienceLiveVideoFragment as the whole content of the activity.
 */
package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment.AudienceLiveVideoFragment

/** The audience's screen: shows the live sale fragment. */
class AudienceLiveVideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, AudienceLiveVideoFragment())
                .commit()
        }
    }
}
