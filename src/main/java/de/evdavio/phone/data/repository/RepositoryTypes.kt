package de.evdavio.phone.data.repository

import de.evdavio.phone.data.db.ChannelEntity
import de.evdavio.phone.data.db.EpisodeEntity
import de.evdavio.phone.data.db.FavoriteEntity
import de.evdavio.phone.data.db.PlaylistEntity
import de.evdavio.phone.data.db.SeriesEntity
import de.evdavio.phone.data.db.VodItemEntity
import de.evdavio.phone.data.db.WatchEntity
import de.evdavio.phone.data.model.Channel
import de.evdavio.phone.data.model.Episode
import de.evdavio.phone.data.model.Favorite
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.model.SeriesItem
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.data.model.WatchEntry
import de.evdavio.phone.data.model.WatchType

sealed class LoginResult {
    data class Success(val playlistId: Long) : LoginResult()
    data class Error(val message: String) : LoginResult()
}

/**
 * total counts every matching row, not just items, so callers can tell whether more pages follow.
 */
data class PagedResult<T>(val items: List<T>, val total: Int)

fun PlaylistEntity.toDomain() = Playlist(id, name, xtreamUrl, xtreamUsername, xtreamPassword, expiresAt, lastSyncAt)

fun ChannelEntity.toDomain() = Channel(id, externalId, name, category, logoUrl, streamUrl, epgId)

fun VodItemEntity.toDomain() = VodItem(
    id, externalId, name, category, posterUrl, streamUrl, rating, year, plot,
    durationMin, genre, trailerUrl, cast, director,
)

/**
 * coverUrl becomes posterUrl; watchUrl keeps its null default.
 */
fun SeriesEntity.toDomain() = SeriesItem(id, externalId, name, category, coverUrl, rating, year, plot)

fun EpisodeEntity.toDomain() =
    Episode(id, seriesId, externalId, seasonNumber, episodeNumber, title, streamUrl, plot, durationSecs)

/**
 * valueOf throws IllegalArgumentException when the stored type is not a WatchType name.
 */
fun WatchEntity.toDomain() =
    WatchEntry(WatchType.valueOf(type), itemId, seriesId, progressSec, durationSec, completed, watchedAt)

fun WatchEntry.toEntity() =
    WatchEntity(type.name, itemId, seriesId, progressSec, durationSec, completed, watchedAt)

/**
 * Likewise throws for a type that is not a FavoriteType name.
 */
fun FavoriteEntity.toDomain() = Favorite(FavoriteType.valueOf(type), itemId, addedAt)
