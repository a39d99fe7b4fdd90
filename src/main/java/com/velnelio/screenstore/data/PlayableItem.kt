/*
 * Immutable description of one local media file: its id, file path, MIME type, optional duration
 * and hash text.
 */
package com.velnelio.screenstore.data

data class PlayableItem(
    val mediaId: String,
    val filePath: String,
    val mimeType: String,
    val durationMs: Long?,
    val sha256: String,
)
