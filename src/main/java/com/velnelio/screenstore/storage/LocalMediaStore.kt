/*
 * Keeps downloaded media under the app's private files directory, named by SHA-256, and two JSON
 * playlists: a pending one and an active one. Downloads land in a staging directory, are checked
 * against their hash and moved into the media directory by commitStagingToMedia. A pending
 * playlist is written first. promotePendingToActive then copies it over the active one and deletes
 * media files whose hash it does not list. toPlayableItems maps playlist entries to files on disk,
 * while resolveLegacyMp4Playlist lists bare .mp4 files instead.
 */
package com.velnelio.screenstore.storage

import android.content.Context
import android.util.Log
import com.velnelio.screenstore.data.LocalPlaylist
import com.velnelio.screenstore.data.LocalPlaylistItem
import com.velnelio.screenstore.data.PlayableItem
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class LocalMediaStore(private val context: Context) {
    fun ensureMediaDirs() {
        mediaDir().mkdirs()
        stagingDir().mkdirs()
        playlistDir().mkdirs()
    }

    /**
     * Each directory getter creates its folder on every call, so callers get an existing directory
     * even without calling ensureMediaDirs first.
     */
    fun mediaDir(): File = File(context.filesDir, MEDIA_DIR_NAME).apply { mkdirs() }
    fun stagingDir(): File = File(context.filesDir, STAGING_DIR_NAME).apply { mkdirs() }
    fun playlistDir(): File = File(context.filesDir, PLAYLIST_DIR_NAME).apply { mkdirs() }

    /**
     * The file name is the hash plus an extension derived from the MIME type, e.g. "abc" with
     * "image/png" gives media/abc.png, so the same hash with another MIME type maps to a different
     * file.
     */
    fun fileForSha(sha256: String, mimeType: String): File = File(mediaDir(), "${sha256}${extensionFor(mimeType)}")

    fun stagingFileForSha(sha256: String, mimeType: String): File = File(stagingDir(), "${sha256}${extensionFor(mimeType)}")

    fun hasValidFile(sha256: String, mimeType: String): Boolean {
        val file = fileForSha(sha256, mimeType)
        // Checks run cheapest first, so the full-file hash is computed only for an existing,
        // non-empty file.
        return file.exists() && file.length() > 0 && verifySha256(file, sha256)
    }

    fun verifySha256(file: File, expected: String): Boolean {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each digest byte becomes two lowercase hex digits, giving 64 characters; case is
            // ignored so an uppercase expected hash still matches.
            digest.digest().joinToString("") { "%02x".format(it) }.equals(expected, ignoreCase = true)
        } catch (e: Exception) {
            Log.e(TAG, "sha verify failed: ${e.message}")
            false
        }
    }

    @Throws(IOException::class)
    fun commitStagingToMedia(sha256: String, mimeType: String): File? {
        val staging = stagingFileForSha(sha256, mimeType)
        if (!staging.exists()) return null
        // A staged file that fails the check is deleted so the next download starts fresh; null
        // tells the caller nothing was committed.
        if (!verifySha256(staging, sha256)) {
            staging.delete()
            return null
        }
        val target = fileForSha(sha256, mimeType)
        if (target.exists()) target.delete()
        // renameTo can fail, for example across file systems; the fallback copies and then
        // deletes, and copyTo may throw the declared IOException.
        if (!staging.renameTo(target)) {
            staging.copyTo(target, overwrite = true)
            staging.delete()
        }
        return target
    }

    fun writeActivePlaylist(playlist: LocalPlaylist) {
        writePlaylist(activePlaylistFile(), playlist)
    }

    fun writePendingPlaylist(playlist: LocalPlaylist) {
        writePlaylist(pendingPlaylistFile(), playlist)
    }

    fun readActivePlaylist(): LocalPlaylist? = readPlaylist(activePlaylistFile())

    fun readPendingPlaylist(): LocalPlaylist? = readPlaylist(pendingPlaylistFile())

    fun promotePendingToActive(): LocalPlaylist? {
        val pending = readPendingPlaylist() ?: return null
        writeActivePlaylist(pending)
        // Pending is deleted only after active has been written, so a failure before this point
        // leaves the pending file in place.
        pendingPlaylistFile().delete()
        // Cleanup uses the newly active playlist, so media referenced only by the previous active
        // playlist is removed.
        cleanupOrphans(pending)
        return pending
    }

    fun clearPending() {
        pendingPlaylistFile().delete()
    }

    fun toPlayableItems(playlist: LocalPlaylist): List<PlayableItem> {
        return playlist.items.mapNotNull { item ->
            val file = fileForSha(item.sha256, item.mimeType)
            // Missing files are dropped, so the result can be shorter than the playlist; only
            // existence is checked here, not the hash.
            if (!file.exists()) {
                Log.w(TAG, "Missing local file for ${item.mediaId}")
                return@mapNotNull null
            }
            PlayableItem(
                mediaId = item.mediaId,
                filePath = file.absolutePath,
                mimeType = item.mimeType,
                durationMs = item.durationMs,
                sha256 = item.sha256,
            )
        }
    }

    fun resolveLegacyMp4Playlist(): List<PlayableItem> {
        ensureMediaDirs()
        // getExternalFilesDir can return null when external storage is unavailable, leaving only
        // the internal media directory.
        val dirs = listOfNotNull(
            context.getExternalFilesDir(null)?.let { File(it, MEDIA_DIR_NAME) },
            mediaDir(),
        )
        // Paths are de-duplicated and names sorted case-insensitively; the sha256 value built
        // below is a "legacy-" label, not a real hash.
        return dirs
            .flatMap { dir ->
                dir.listFiles { file ->
                    file.isFile && file.name.endsWith(".mp4", ignoreCase = true) && file.length() > 0
                }?.toList().orEmpty()
            }
            .distinctBy { it.absolutePath }
            .sortedBy { it.name.lowercase() }
            .map { file ->
                PlayableItem(
                    mediaId = file.name,
                    filePath = file.absolutePath,
                    mimeType = "video/mp4",
                    durationMs = null,
                    sha256 = "legacy-${file.name}",
                )
            }
    }

    private fun cleanupOrphans(active: LocalPlaylist) {
        val keep = active.items.map { it.sha256 }.toSet()
        mediaDir().listFiles()?.forEach { file ->
            val key = file.name.substringBeforeLast('.')
            if (!keep.contains(key) && !file.name.startsWith(".")) {
                Log.i(TAG, "Deleting orphan ${file.name}")
                file.delete()
            }
        }
    }

    private fun writePlaylist(file: File, playlist: LocalPlaylist) {
        ensureMediaDirs()
        val items = JSONArray()
        playlist.items.forEach { item ->
            items.put(
                JSONObject()
                    .put("media_id", item.mediaId)
                    .put("sha256", item.sha256)
                    .put("mime_type", item.mimeType)
                    .put("duration_ms", item.durationMs)
                    .put("file_name", item.fileName)
                    .put("sort_order", item.sortOrder),
            )
        }
        val json = JSONObject()
            .put("playlist_id", playlist.playlistId)
            .put("name", playlist.name)
            .put("version", playlist.version)
            .put("items", items)
        file.writeText(json.toString())
    }

    private fun readPlaylist(file: File): LocalPlaylist? {
        if (!file.exists()) return null
        return try {
            // A parse error or any missing required key (items, media_id, sha256, playlist_id,
            // version) makes the whole read return null.
            val json = JSONObject(file.readText())
            val itemsJson = json.getJSONArray("items")
            val items = mutableListOf<LocalPlaylistItem>()
            for (i in 0 until itemsJson.length()) {
                val row = itemsJson.getJSONObject(i)
                items.add(
                    LocalPlaylistItem(
                        mediaId = row.getString("media_id"),
                        sha256 = row.getString("sha256"),
                        mimeType = row.optString("mime_type", "video/mp4"),
                        durationMs = if (row.has("duration_ms") && !row.isNull("duration_ms")) row.getLong("duration_ms") else null,
                        fileName = row.optString("file_name"),
                        sortOrder = row.optInt("sort_order", i + 1),
                    ),
                )
            }
            LocalPlaylist(
                playlistId = json.getString("playlist_id"),
                name = json.optString("name"),
                version = json.getInt("version"),
                items = items.sortedBy { it.sortOrder },
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed reading playlist ${file.name}: ${e.message}")
            null
        }
    }

    private fun activePlaylistFile(): File = File(playlistDir(), "active.json")
    private fun pendingPlaylistFile(): File = File(playlistDir(), "pending.json")

    /**
     * Substrings are tested in order, e.g. "image/jpeg" gives ".jpg"; anything unmatched,
     * video/mp4 included, gets ".mp4".
     */
    private fun extensionFor(mimeType: String): String {
        return when {
            mimeType.contains("png") -> ".png"
            mimeType.contains("webp") -> ".webp"
            mimeType.contains("jpeg") || mimeType.contains("jpg") -> ".jpg"
            mimeType.contains("webm") -> ".webm"
            else -> ".mp4"
        }
    }

    companion object {
        private const val TAG = "LocalMediaStore"
        /**
         * Public because the same folder name is scanned under external storage by
         * resolveLegacyMp4Playlist.
         */
        const val MEDIA_DIR_NAME = "media"
        private const val STAGING_DIR_NAME = "staging"
        private const val PLAYLIST_DIR_NAME = "playlists"
    }
}
