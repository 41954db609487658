/*
 * Room tables for playlists, their catalogue rows, episodes, watch history and favorites.
 * Catalogue rows point to their playlist, and episodes to their series, through plain id columns
 * with no foreign keys, so deleting a parent leaves its children until they are removed
 * separately. Watches and favorites name their item by a type string plus a local id.
 */
package de.evdavio.phone.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val xtreamUrl: String,
    val xtreamUsername: String,
    val xtreamPassword: String,
    val expiresAt: Long? = null,
    val lastSyncAt: Long? = null,
)

/**
 * The unique index allows one row per provider id in each playlist; posInPlaylist keeps the
 * provider's order for listing.
 */
@Entity(tableName = "channels", indices = [Index("playlistId", "externalId", unique = true)])
data class ChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val externalId: String,
    val name: String,
    val category: String?,
    val logoUrl: String?,
    val streamUrl: String,
    val epgId: String?,
    val posInPlaylist: Int,
)

/**
 * Duration and the later text fields default to null, so rows can be built without them.
 */
@Entity(tableName = "vod", indices = [Index("playlistId", "externalId", unique = true)])
data class VodItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val externalId: String,
    val name: String,
    val category: String?,
    val posterUrl: String?,
    val streamUrl: String,
    val rating: Double?,
    val year: Int?,
    val plot: String?,
    val durationMin: Int? = null,
    val genre: String? = null,
    val trailerUrl: String? = null,
    val cast: String? = null,
    val director: String? = null,
)

@Entity(tableName = "series", indices = [Index("playlistId", "externalId", unique = true)])
data class SeriesEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val externalId: String,
    val name: String,
    val category: String?,
    val coverUrl: String?,
    val rating: Double?,
    val year: Int?,
    val plot: String?,
)

/**
 * Indexed by seriesId, not uniquely, for the per-series list and delete.
 */
@Entity(tableName = "episodes", indices = [Index("seriesId")])
data class EpisodeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val seriesId: Long,
    val externalId: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val streamUrl: String,
    val plot: String?,
    val durationSecs: Int?,
)

/** One entry per (type, item); watchedAt orders the recents. */
@Entity(tableName = "watches", primaryKeys = ["type", "itemId"])
data class WatchEntity(
    val type: String,
    val itemId: Long,
    val seriesId: Long?,
    val progressSec: Int,
    val durationSec: Int,
    val completed: Boolean,
    val watchedAt: Long,
)

/**
 * Keyed by type and itemId, so an item is a favorite at most once; addedAt defaults to the time
 * the object is built.
 */
@Entity(tableName = "favorites", primaryKeys = ["type", "itemId"])
data class FavoriteEntity(
    val type: String,
    val itemId: Long,
    val addedAt: Long = System.currentTimeMillis(),
)

/** Local id of a row, by the provider's id. */
data class ExternalIdRow(val externalId: String, val id: Long)
