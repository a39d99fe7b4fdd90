/*
 * Checks LocalMediaStore's file rules through the app's own instance and its real directories. The
 * tests cover hash validation of cached media, the staging-to-media commit, playlist JSON round
 * trips, and promotion of pending to active with removal of media no list uses.
 */
package com.velnelio.screenstore.storage

import com.velnelio.screenstore.app
import com.velnelio.screenstore.cacheMedia
import com.velnelio.screenstore.playlist
import com.velnelio.screenstore.sha256
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalMediaStoreTest {
    private val store = app.localMediaStore
    private val bytes = "frame".toByteArray()
    private val sha = sha256(bytes)

    @Test
    fun mediaIsValidOnlyWhenItsBytesMatchTheSha256() {
        assertFalse(store.hasValidFile(sha, "video/mp4"))
        store.fileForSha(sha, "video/mp4").writeBytes(byteArrayOf())
        assertFalse(store.hasValidFile(sha, "video/mp4"))
        store.fileForSha(sha, "video/mp4").writeBytes("other".toByteArray())
        assertFalse(store.hasValidFile(sha, "video/mp4"))
        store.fileForSha(sha, "video/mp4").writeBytes(bytes)
        assertTrue(store.hasValidFile(sha, "video/mp4"))
        assertTrue(store.verifySha256(store.fileForSha(sha, "video/mp4"), sha.uppercase()))
    }

    @Test
    fun stagingIsCommittedOnlyWhenItMatches() {
        // Committing with nothing staged returns null.
        assertNull(store.commitStagingToMedia(sha, "image/jpeg"))
        store.stagingFileForSha(sha, "image/jpeg").writeBytes("tampered".toByteArray())
        // A mismatching staged file also returns null; it is deleted and no media file is created.
        assertNull(store.commitStagingToMedia(sha, "image/jpeg"))
        assertFalse(store.stagingFileForSha(sha, "image/jpeg").exists() || store.fileForSha(sha, "image/jpeg").exists())

        store.stagingFileForSha(sha, "image/jpeg").writeBytes(bytes)
        // A match returns the media file, which then validates, and the staging copy is gone.
        assertEquals(store.fileForSha(sha, "image/jpeg"), store.commitStagingToMedia(sha, "image/jpeg"))
        assertTrue(store.hasValidFile(sha, "image/jpeg"))
        assertFalse(store.stagingFileForSha(sha, "image/jpeg").exists())
    }

    @Test
    fun playlistRoundTripsInSortOrderAndAnUnreadableOneIsNull() {
        // Items are written with sort orders 2 then 1, so the reversed expectation shows that the
        // store hands them back by sortOrder.
        val written = playlist(4, cacheMedia(bytes, "video/mp4", null, 2), cacheMedia(sha.toByteArray(), "image/webp", 7_000, 1))
        store.writePendingPlaylist(written)
        assertEquals(written.copy(items = written.items.reversed()), store.readPendingPlaylist())
        // Truncated JSON in active.json reads as null instead of throwing.
        File(store.playlistDir(), "active.json").writeText("{\"items\": [")
        assertNull(store.readActivePlaylist())
    }

    @Test
    fun promotionMakesPendingActiveAndDeletesOrphans() {
        val kept = cacheMedia(bytes, "image/png")
        val orphan = cacheMedia("old".toByteArray(), "video/mp4")
        // .nomedia is not cached media, yet it must survive the cleanup alongside the file the
        // promoted list uses.
        File(store.mediaDir(), ".nomedia").writeText("")
        store.writePendingPlaylist(playlist(2, kept))

        assertEquals(playlist(2, kept), store.promotePendingToActive())
        assertEquals(playlist(2, kept), store.readActivePlaylist())
        assertNull(store.readPendingPlaylist())
        // Only the kept image and .nomedia remain; the orphan video was deleted by promotion.
        assertEquals(setOf("$sha.png", ".nomedia"), store.mediaDir().list()!!.toSet())
        assertFalse(store.fileForSha(orphan.sha256, orphan.mimeType).exists())
    }
}
