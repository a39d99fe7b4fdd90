package com.velnelio.screenstore.data

/**
 * One entry of a stored playlist; its media lies in the media dir under its sha256.
 */
data class LocalPlaylistItem(
    val mediaId: String,
    val sha256: String,
    val mimeType: String,
    val durationMs: Long?,
    val fileName: String,
    val sortOrder: Int,
)
