/*
 * Drives PlaylistPlayer against a real PlayerView and ImageView under Robolectric and reads which
 * view is visible to tell what is playing. The video item uses the bundled clip. a.png is never
 * written; the image tests rely on its 1,000 ms duration.
 */
package com.velnelio.screenstore.player

import android.view.View
import android.widget.ImageView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.velnelio.screenstore.app
import com.velnelio.screenstore.clip
import com.velnelio.screenstore.data.PlayableItem
import com.velnelio.screenstore.idleFor
import com.velnelio.screenstore.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistPlayerTest {
    private val player = PlaylistPlayer(app)
    private val playerView = PlayerView(app)
    private val imageView = ImageView(app)
    private lateinit var video: PlayableItem
    private lateinit var image: PlayableItem

    @Before
    fun attach() {
        player.attach(playerView, imageView)
        val videoFile = File(app.filesDir, "clip.mp4").apply { writeBytes(clip) }
        video = PlayableItem("video", videoFile.path, "video/mp4", null, "v")
        image = PlayableItem("image", File(app.filesDir, "a.png").path, "image/png", 1_000, "i")
    }

    /**
     * Image visibility is checked first, so if both views were visible this reports image.
     */
    private fun showing() = when {
        imageView.visibility == View.VISIBLE -> "image"
        playerView.visibility == View.VISIBLE -> "video"
        else -> "nothing"
    }

    @Test
    fun imageAdvancesAfterItsDuration() {
        player.playLoop(listOf(image, video))
        // 900 ms falls short of the image's 1,000 ms and 1,100 ms passes it, which brackets the
        // switch.
        idleFor(900)
        assertEquals("image", showing())
        idleFor(200)
        assertEquals("video", showing())
    }

    @Test
    fun queuedPlaylistAppliesWhenTheCurrentVideoEndsAndCallsBackOnce() {
        var applied = 0
        player.playLoop(listOf(video))
        player.queuePendingSwitch(listOf(image)) { applied++ }
        // Waiting for READY first makes the idle steps measure playback rather than loading.
        waitUntil { playerView.player!!.playbackState == Player.STATE_READY }
        idleFor(1_000)
        // Mid-clip the old list still plays and the callback has not run. After the clip ends the
        // image shows and the callback has run exactly once, and further looping does not repeat
        // it.
        assertEquals("video" to 0, showing() to applied)
        idleFor(2_000)
        assertEquals("image" to 1, showing() to applied)
        idleFor(5_000)
        assertEquals(1, applied)
    }

    @Test
    fun schedulePauseHoldsTheListAndResumeRestartsTheItem() {
        player.playLoop(listOf(image, video))
        player.pauseForSchedule()
        idleFor(5_000)
        assertEquals("nothing", showing())
        player.resumeFromSchedule()
        // Resume shows the first item again without any idling.
        assertEquals("image", showing())
    }
}
