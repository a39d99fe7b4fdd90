package com.velnelio.screenstore.data

/**
 * A playlist as stored on the device (active.json or pending.json), items in play order.
 */
data class LocalPlaylist(
    val playlistId: String,
    val name: String,
    val version: Int,
    val items: List<LocalPlaylistItem>,
)
