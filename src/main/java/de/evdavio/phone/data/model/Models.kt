/*
 * Plain domain types handed from the data layer to the screens, free of Room annotations. Watch
 * and favorite kinds are enums whose names are what the database stores.
 */
package de.evdavio.phone.data.model

data class Playlist(
    val id: Long,
    val name: String,
    val xtreamUrl: String,
    val xtreamUsername: String,
    val xtreamPassword: String,
    val expiresAt: Long?,
    val lastSyncAt: Long?,
)

data class Channel(
    val id: Long,
    val externalId: String,
    val name: String,
    val category: String?,
    val logoUrl: String?,
    val streamUrl: String,
    val epgId: String?,
)

data class VodItem(
    val id: Long,
    val externalId: String,
    val name: String,
    val category: String?,
    val posterUrl: String?,
    val streamUrl: String,
    val rating: Double?,
    val year: Int?,
    val plot: String?,
    val durationMin: Int?,
    val genre: String?,
    val trailerUrl: String?,
    val cast: String?,
    val director: String?,
)

data class SeriesItem(
    val id: Long,
    val externalId: String,
    val name: String,
    val category: String?,
    val posterUrl: String?,
    val rating: Double?,
    val year: Int?,
    val plot: String?,
    /** Stream URL of the last watched episode (set for the recent series list). */
    val watchUrl: String? = null,
)

data class Episode(
    val id: Long,
    val seriesId: Long,
    val externalId: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val streamUrl: String,
    val plot: String?,
    val durationSecs: Int?,
)

/**
 * Start and stop may be unknown, hence nullable milliseconds.
 */
data class EpgEntry(
    val title: String,
    val description: String?,
    val startMillis: Long?,
    val stopMillis: Long?,
)

/**
 * The names are stored in watches.type, so renaming a constant makes stored rows fail to load.
 */
enum class WatchType { CHANNEL, MOVIE, EPISODE }

/**
 * The defaults describe a fresh entry with no progress; watchedAt is taken when the object is
 * built.
 */
data class WatchEntry(
    val type: WatchType,
    val itemId: Long,
    val seriesId: Long? = null,
    val progressSec: Int = 0,
    val durationSec: Int = 0,
    val completed: Boolean = false,
    val watchedAt: Long = System.currentTimeMillis(),
)

/**
 * The names are stored in favorites.type, so the same rule as for WatchType holds.
 */
enum class FavoriteType { CHANNEL, MOVIE, SERIES }

data class Favorite(val type: FavoriteType, val itemId: Long, val addedAt: Long)

/** Connections of the account: in use and allowed. */
data class ConnectionStatus(val active: Int, val max: Int) {
    /**
     * A max of 0 or less counts as no limit. Example: active 2 with max 2 gives true; active 5
     * with max 0 gives false.
     */
    val limitReached: Boolean get() = max > 0 && active >= max
}
