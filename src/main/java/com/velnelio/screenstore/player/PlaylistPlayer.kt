/*
 * Loops a list of local media files on the main thread. Images show in an ImageView for a timed
 * interval, and everything else plays through one ExoPlayer bound to a PlayerView. attach must run
 * first so the player and views exist. playLoop replaces the list at once, while
 * queuePendingSwitch stores a list that is swapped in later. Both the player's end-of-media
 * listener and the delayed image runnable call advance, which picks the queued list or the next
 * index and then calls playCurrent. The pausedBySchedule flag is shared by the schedule methods
 * and blocks every path to playback.
 */
package com.velnelio.screenstore.player

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.velnelio.screenstore.data.PlayableItem
import java.io.File

/**
 * Loops downloaded media with Media3. New manifests are queued as [pendingItems]
 * and applied only after the current item finishes (never hard-cut mid media).
 */
class PlaylistPlayer(context: Context) {
    companion object {
        private const val TAG = "PlaylistPlayer"
    }

    private val appContext = context.applicationContext
    /**
     * Main-looper handler, so image timers fire on the same thread that updates the views.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var playerView: PlayerView? = null
    private var imageView: ImageView? = null
    private var player: ExoPlayer? = null
    private var items: List<PlayableItem> = emptyList()
    private var index = 0
    private var pausedBySchedule = false
    private var pendingItems: List<PlayableItem>? = null
    private var onPendingApplied: (() -> Unit)? = null

    /**
     * Only STATE_ENDED advances, and REPEAT_MODE_OFF is what lets a video reach that state instead
     * of looping.
     */
    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED && !pausedBySchedule) {
                advance()
            }
        }
    }

    /**
     * Holds the single outstanding image timer so it can be removed before any other item starts.
     */
    private var imageAdvance: Runnable? = null

    fun attach(playerView: PlayerView, imageView: ImageView) {
        this.playerView = playerView
        this.imageView = imageView
        // A repeated attach reuses the existing player, so the listener is added only once per
        // player.
        val exo = player ?: ExoPlayer.Builder(appContext).build().also { p ->
            p.repeatMode = Player.REPEAT_MODE_OFF
            p.playWhenReady = true
            p.addListener(listener)
            player = p
        }
        playerView.player = exo
        playerView.useController = false
        playerView.setKeepContentOnPlayerReset(true)
    }

    fun playLoop(newItems: List<PlayableItem>) {
        // An empty list is ignored and current playback continues.
        if (newItems.isEmpty()) return
        // Drops any queued list so it cannot override this one at the next item end.
        pendingItems = null
        items = newItems
        index = 0
        // A direct playLoop also lifts a schedule pause.
        pausedBySchedule = false
        playCurrent()
        Log.i(TAG, "Playing ${newItems.size} item(s)")
    }

    /**
     * New playlist is buffered. [onApplied] fires when the current item ends and
     * playback switches to [newItems].
     */
    fun queuePendingSwitch(newItems: List<PlayableItem>, onApplied: (() -> Unit)? = null) {
        if (newItems.isEmpty()) return
        pendingItems = newItems
        onPendingApplied = onApplied
        Log.i(TAG, "Queued pending playlist (${newItems.size})")
    }

    fun pauseForSchedule() {
        pausedBySchedule = true
        cancelImageAdvance()
        player?.playWhenReady = false
        playerView?.visibility = View.GONE
        imageView?.visibility = View.GONE
    }

    fun resumeFromSchedule() {
        // Resuming restarts the current item from its beginning, because playCurrent sets the
        // media item again.
        if (!pausedBySchedule) return
        pausedBySchedule = false
        if (items.isNotEmpty()) playCurrent()
    }

    fun hasPlaylist(): Boolean = items.isNotEmpty()

    /**
     * After release, a later attach builds a fresh player.
     */
    fun release() {
        cancelImageAdvance()
        player?.removeListener(listener)
        player?.release()
        player = null
        playerView = null
        imageView = null
        pendingItems = null
    }

    private fun advance() {
        val queued = pendingItems
        if (queued != null) {
            pendingItems = null
            items = queued
            index = 0
            val cb = onPendingApplied
            onPendingApplied = null
            playCurrent()
            // The callback is cleared before it runs and only fires after the new list has
            // started.
            cb?.invoke()
            Log.i(TAG, "Applied pending playlist after item end")
            return
        }
        if (items.isEmpty()) return
        // With 3 items, index 2 wraps to 0.
        index = (index + 1) % items.size
        playCurrent()
    }

    private fun playCurrent() {
        if (items.isEmpty() || pausedBySchedule) return
        // Resets the index when a shorter list left it out of range.
        if (index !in items.indices) index = 0
        val item = items[index]
        cancelImageAdvance()
        // Anything not prefixed "image/", including an empty type, goes to the video path.
        if (item.mimeType.startsWith("image/")) {
            showImage(item)
        } else {
            showVideo(item)
        }
    }

    private fun showVideo(item: PlayableItem) {
        // Before attach there is no player, so nothing is shown.
        val exo = player ?: return
        imageView?.visibility = View.GONE
        playerView?.visibility = View.VISIBLE
        exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(item.filePath))))
        exo.prepare()
        exo.playWhenReady = true
        exo.play()
    }

    private fun showImage(item: PlayableItem) {
        val iv = imageView ?: return
        // stop moves the player to idle rather than ended, so the listener does not advance during
        // an image.
        player?.stop()
        playerView?.visibility = View.GONE
        iv.visibility = View.VISIBLE
        // decodeFile returns null on failure, which leaves the view blank, but the timer still
        // advances.
        val bitmap = BitmapFactory.decodeFile(item.filePath)
        iv.setImageBitmap(bitmap)
        // A null duration becomes 10000 ms, and 300 ms is raised to 1000 ms.
        val duration = (item.durationMs ?: 10_000L).coerceAtLeast(1000L)
        imageAdvance = Runnable {
            // The flag is checked again in case a pause happens after posting.
            if (!pausedBySchedule) advance()
        }
        handler.postDelayed(imageAdvance!!, duration)
    }

    private fun cancelImageAdvance() {
        imageAdvance?.let(handler::removeCallbacks)
        imageAdvance = null
    }
}
