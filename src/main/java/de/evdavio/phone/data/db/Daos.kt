/*
 * Room queries for every table. Channels, movies and series share one filter and one ordering
 * clause, so their count and list queries agree on which rows match, and a page can be fetched by
 * offset against the counted total. Rows of a playlist are removed table by table. The deletes for
 * episodes, watches and favorites find their rows through the channel, vod and series tables, so
 * they must run before those tables are emptied for the playlist.
 */
package de.evdavio.phone.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** A category reads as adult content when it names "adult", "xxx" or "18+", in any case. */
private const val ADULT = "(LOWER(category) LIKE '%adult%' OR LOWER(category) LIKE '%xxx%' OR category LIKE '%18+%')"
/**
 * Shared WHERE clause. A null category or query switches that test off, and the query matches
 * anywhere in the name (SQLite's LIKE ignores ASCII case). With excludeAdult set, a row is dropped
 * only when it has a category that reads as adult; rows without a category always stay.
 */
private const val FILTER = "playlistId = :playlistId AND (:category IS NULL OR category = :category)" +
    " AND (:query IS NULL OR name LIKE '%' || :query || '%')" +
    " AND (:excludeAdult = 0 OR category IS NULL OR NOT $ADULT)"
/**
 * Sort key that is 1 for adult rows only when pushAdultLast is set, so they sort after all others
 * while keeping their inner order. A null category makes the adult test null, so it counts as 0.
 * Example: with the flag on, a channel in "XXX" at position 3 comes after a news channel at
 * position 40.
 */
private const val ADULT_LAST = "CASE WHEN :pushAdultLast = 1 AND $ADULT THEN 1 ELSE 0 END"

@Dao
interface PlaylistDao {
    /**
     * Emits the list again whenever the playlists table changes.
     */
    @Query("SELECT * FROM playlists ORDER BY id")
    fun observeAll(): Flow<List<PlaylistEntity>>

    @Query("SELECT * FROM playlists ORDER BY id")
    suspend fun listAll(): List<PlaylistEntity>

    /**
     * The playlist with the lowest id, or null when none exist.
     */
    @Query("SELECT * FROM playlists ORDER BY id LIMIT 1")
    suspend fun getFirst(): PlaylistEntity?

    @Query("SELECT * FROM playlists WHERE id = :id")
    suspend fun getById(id: Long): PlaylistEntity?

    @Upsert
    suspend fun upsert(playlist: PlaylistEntity): Long

    /**
     * Sets only the sync stamp; a missing id changes nothing.
     */
    @Query("UPDATE playlists SET lastSyncAt = :time WHERE id = :id")
    suspend fun touchSync(id: Long, time: Long)

    @Query("DELETE FROM playlists WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM playlists")
    suspend fun deleteAll()
}

@Dao
interface ChannelDao {
    /**
     * Uses the same filter as the list query, so the total matches the rows that paging can reach.
     */
    @Query("SELECT COUNT(*) FROM channels WHERE $FILTER")
    suspend fun countFiltered(playlistId: Long, category: String?, query: String?, excludeAdult: Boolean): Long

    /**
     * After the adult key, channels keep the provider's order through posInPlaylist.
     */
    @Query("SELECT * FROM channels WHERE $FILTER ORDER BY $ADULT_LAST, posInPlaylist LIMIT :limit OFFSET :offset")
    suspend fun list(
        playlistId: Long, category: String?, query: String?, excludeAdult: Boolean, pushAdultLast: Boolean,
        limit: Int, offset: Int,
    ): List<ChannelEntity>

    /**
     * Each category once, ordered by where its first channel sits in the playlist rather than by
     * name.
     */
    @Query("SELECT category FROM channels WHERE playlistId = :playlistId AND category IS NOT NULL GROUP BY category ORDER BY MIN(posInPlaylist)")
    suspend fun categories(playlistId: Long): List<String>

    @Query("SELECT * FROM channels WHERE id = :id")
    suspend fun get(id: Long): ChannelEntity?

    @Query("SELECT * FROM channels WHERE playlistId = :playlistId AND id IN (:ids)")
    suspend fun listByIds(playlistId: Long, ids: List<Long>): List<ChannelEntity>

    /**
     * One row per channel; the unique (playlistId, externalId) index means each provider id
     * appears at most once.
     */
    @Query("SELECT externalId, id FROM channels WHERE playlistId = :playlistId")
    suspend fun externalIdMap(playlistId: Long): List<ExternalIdRow>

    @Query("DELETE FROM channels WHERE playlistId = :playlistId AND externalId IN (:externalIds)")
    suspend fun deleteByExternalIds(playlistId: Long, externalIds: List<String>)

    @Query("DELETE FROM channels WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: Long)

    @Upsert
    suspend fun upsertAll(rows: List<ChannelEntity>)
}

@Dao
interface VodDao {
    @Query("SELECT COUNT(*) FROM vod WHERE $FILTER")
    suspend fun countFiltered(playlistId: Long, category: String?, query: String?, excludeAdult: Boolean): Long

    /**
     * Movies sort by name without regard to case; id breaks ties so equal names keep a fixed order
     * across pages.
     */
    @Query("SELECT * FROM vod WHERE $FILTER ORDER BY $ADULT_LAST, name COLLATE NOCASE, id LIMIT :limit OFFSET :offset")
    suspend fun list(
        playlistId: Long, category: String?, query: String?, excludeAdult: Boolean, pushAdultLast: Boolean,
        limit: Int, offset: Int,
    ): List<VodItemEntity>

    /**
     * Unlike channel categories, movie categories come out alphabetically.
     */
    @Query("SELECT DISTINCT category FROM vod WHERE playlistId = :playlistId AND category IS NOT NULL ORDER BY category")
    suspend fun categories(playlistId: Long): List<String>

    @Query("SELECT * FROM vod WHERE id = :id")
    suspend fun get(id: Long): VodItemEntity?

    @Query("SELECT * FROM vod WHERE playlistId = :playlistId AND id IN (:ids)")
    suspend fun listByIds(playlistId: Long, ids: List<Long>): List<VodItemEntity>

    /**
     * Highest ids first; autoGenerate keys grow with each insert, so these are the most recently
     * added rows.
     */
    @Query("SELECT * FROM vod WHERE playlistId = :playlistId ORDER BY id DESC LIMIT :limit")
    suspend fun listNew(playlistId: Long, limit: Int): List<VodItemEntity>

    @Query("SELECT externalId, id FROM vod WHERE playlistId = :playlistId")
    suspend fun externalIdMap(playlistId: Long): List<ExternalIdRow>

    @Query("DELETE FROM vod WHERE playlistId = :playlistId AND externalId IN (:externalIds)")
    suspend fun deleteByExternalIds(playlistId: Long, externalIds: List<String>)

    @Query("DELETE FROM vod WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: Long)

    @Upsert
    suspend fun upsertAll(rows: List<VodItemEntity>)
}

@Dao
interface SeriesDao {
    @Query("SELECT COUNT(*) FROM series WHERE $FILTER")
    suspend fun countFiltered(playlistId: Long, category: String?, query: String?, excludeAdult: Boolean): Long

    @Query("SELECT * FROM series WHERE $FILTER ORDER BY $ADULT_LAST, name COLLATE NOCASE, id LIMIT :limit OFFSET :offset")
    suspend fun list(
        playlistId: Long, category: String?, query: String?, excludeAdult: Boolean, pushAdultLast: Boolean,
        limit: Int, offset: Int,
    ): List<SeriesEntity>

    @Query("SELECT DISTINCT category FROM series WHERE playlistId = :playlistId AND category IS NOT NULL ORDER BY category")
    suspend fun categories(playlistId: Long): List<String>

    @Query("SELECT * FROM series WHERE id = :id")
    suspend fun get(id: Long): SeriesEntity?

    @Query("SELECT * FROM series WHERE playlistId = :playlistId AND id IN (:ids)")
    suspend fun listByIds(playlistId: Long, ids: List<Long>): List<SeriesEntity>

    @Query("SELECT * FROM series WHERE playlistId = :playlistId ORDER BY id DESC LIMIT :limit")
    suspend fun listNew(playlistId: Long, limit: Int): List<SeriesEntity>

    @Query("SELECT externalId, id FROM series WHERE playlistId = :playlistId")
    suspend fun externalIdMap(playlistId: Long): List<ExternalIdRow>

    @Query("DELETE FROM series WHERE playlistId = :playlistId AND externalId IN (:externalIds)")
    suspend fun deleteByExternalIds(playlistId: Long, externalIds: List<String>)

    @Query("DELETE FROM series WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: Long)

    @Upsert
    suspend fun upsertAll(rows: List<SeriesEntity>)
}

@Dao
interface EpisodeDao {
    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId ORDER BY seasonNumber, episodeNumber")
    suspend fun listForSeries(seriesId: Long): List<EpisodeEntity>

    @Query("SELECT * FROM episodes WHERE id = :id")
    suspend fun get(id: Long): EpisodeEntity?

    @Query("SELECT * FROM episodes WHERE streamUrl = :streamUrl LIMIT 1")
    suspend fun getByStreamUrl(streamUrl: String): EpisodeEntity?

    @Query("DELETE FROM episodes WHERE seriesId = :seriesId")
    suspend fun deleteAllForSeries(seriesId: Long)

    /**
     * Reaches episodes through their series, so it finds nothing once the playlist's series rows
     * are gone.
     */
    @Query("DELETE FROM episodes WHERE seriesId IN (SELECT id FROM series WHERE playlistId = :playlistId)")
    suspend fun deleteByPlaylist(playlistId: Long)

    @Upsert
    suspend fun upsertAll(rows: List<EpisodeEntity>)
}

@Dao
interface WatchDao {
    @Upsert
    suspend fun upsert(entry: WatchEntity)

    /**
     * At most one row, since type and itemId form the primary key.
     */
    @Query("SELECT * FROM watches WHERE type = :type AND itemId = :itemId")
    suspend fun lastFor(type: String, itemId: Long): WatchEntity?

    @Query("SELECT * FROM watches WHERE seriesId = :seriesId ORDER BY watchedAt DESC LIMIT 1")
    suspend fun lastForSeries(seriesId: Long): WatchEntity?

    @Query("SELECT * FROM watches ORDER BY watchedAt DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<WatchEntity>

    /**
     * Unfinished movies and episodes only: channels, completed entries and entries with no
     * progress are left out.
     */
    @Query("SELECT * FROM watches WHERE completed = 0 AND progressSec > 0 AND type != 'CHANNEL' ORDER BY watchedAt DESC LIMIT :limit")
    suspend fun continueWatching(limit: Int): List<WatchEntity>

    @Query("DELETE FROM watches WHERE type = :type AND itemId = :itemId")
    suspend fun deleteByTypeAndItem(type: String, itemId: Long)

    @Query("DELETE FROM watches WHERE seriesId = :seriesId")
    suspend fun deleteAllForSeries(seriesId: Long)

    /**
     * Episodes are matched by seriesId, not itemId, because an episode watch stores its series
     * there. Like the other per-playlist deletes, this needs the playlist's channel, vod and
     * series rows to still be present.
     */
    @Query(
        "DELETE FROM watches WHERE (type = 'CHANNEL' AND itemId IN (SELECT id FROM channels WHERE playlistId = :playlistId))" +
            " OR (type = 'MOVIE' AND itemId IN (SELECT id FROM vod WHERE playlistId = :playlistId))" +
            " OR (type = 'EPISODE' AND seriesId IN (SELECT id FROM series WHERE playlistId = :playlistId))"
    )
    suspend fun deleteByPlaylist(playlistId: Long)

    @Query("DELETE FROM watches")
    suspend fun clear()
}

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites WHERE type = :type ORDER BY addedAt DESC")
    suspend fun byType(type: String): List<FavoriteEntity>

    /**
     * EXISTS yields 0 or 1, which Room maps to the Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE type = :type AND itemId = :itemId)")
    suspend fun isFavorite(type: String, itemId: Long): Boolean

    /**
     * Favoriting an item twice replaces its row, since type and itemId are the key.
     */
    @Upsert
    suspend fun upsert(favorite: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE type = :type AND itemId = :itemId")
    suspend fun delete(type: String, itemId: Long)

    /**
     * Favorites use SERIES where watches use EPISODE, so series are matched here by itemId.
     */
    @Query(
        "DELETE FROM favorites WHERE (type = 'CHANNEL' AND itemId IN (SELECT id FROM channels WHERE playlistId = :playlistId))" +
            " OR (type = 'MOVIE' AND itemId IN (SELECT id FROM vod WHERE playlistId = :playlistId))" +
            " OR (type = 'SERIES' AND itemId IN (SELECT id FROM series WHERE playlistId = :playlistId))"
    )
    suspend fun deleteByPlaylist(playlistId: Long)

    @Query("DELETE FROM favorites")
    suspend fun clear()
}
