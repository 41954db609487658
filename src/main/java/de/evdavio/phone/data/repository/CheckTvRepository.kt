/*
 * Caches a provider's live channels, movies and series in Room, serves them back as paged domain
 * models, and keeps favorites and watch history keyed by a type name plus an item id. The active
 * playlist comes from activePlaylistIdFlow, and a null id falls back to the first stored playlist.
 * Login stores a playlist row. Each sync call fetches categories and items from the Xtream API,
 * reuses the stored row id for every provider id it already knows, deletes the rows the provider
 * no longer lists, and upserts the rest. The list and get calls only read what the last sync
 * stored.
 */
package de.evdavio.phone.data.repository

import android.util.Base64
import androidx.room.withTransaction
import de.evdavio.phone.data.db.ChannelEntity
import de.evdavio.phone.data.db.CheckTvDatabase
import de.evdavio.phone.data.db.EpisodeEntity
import de.evdavio.phone.data.db.FavoriteEntity
import de.evdavio.phone.data.db.PlaylistEntity
import de.evdavio.phone.data.db.SeriesEntity
import de.evdavio.phone.data.db.VodItemEntity
import de.evdavio.phone.data.model.Channel
import de.evdavio.phone.data.model.ConnectionStatus
import de.evdavio.phone.data.model.EpgEntry
import de.evdavio.phone.data.model.Episode
import de.evdavio.phone.data.model.Favorite
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.model.SeriesItem
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.data.model.WatchEntry
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.data.xtream.XtreamApi
import de.evdavio.phone.data.xtream.XtreamUrls
import de.evdavio.phone.data.xtream.asDouble
import de.evdavio.phone.data.xtream.asInt
import de.evdavio.phone.data.xtream.asString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Maps between Room entities and domain models, and wraps the Xtream API.
 */
class CheckTvRepository(
    private val db: CheckTvDatabase,
    private val xtream: XtreamApi,
    /** Id of the active playlist; null means the first playlist. */
    private val activePlaylistIdFlow: Flow<Long?> = flowOf(null),
) {
    /**
     * The DAOs are fetched once when the repository is built, and every method below shares them.
     */
    private val playlists = db.playlistDao()
    private val channels = db.channelDao()
    private val vod = db.vodDao()
    private val series = db.seriesDao()
    private val episodes = db.episodeDao()
    private val watches = db.watchDao()
    private val favorites = db.favoriteDao()

    // ---- Playlist / session ----

    fun observePlaylist(): Flow<Playlist?> =
        activePlaylistIdFlow.combine(playlists.observeAll()) { id, all ->
            (if (id == null) all.firstOrNull() else all.firstOrNull { it.id == id })?.toDomain()
        }

    /**
     * Reads the current value of the id flow once, then asks the DAOs directly rather than
     * filtering the observed list. An id with no matching row gives null, the same as an empty
     * table.
     */
    suspend fun currentPlaylist(): Playlist? {
        val id = activePlaylistIdFlow.first()
        return (if (id == null) playlists.getFirst() else playlists.getById(id))?.toDomain()
    }

    /** All saved playlists as domain models. */
    fun observeAllPlaylists(): Flow<List<Playlist>> =
        playlists.observeAll().map { list -> list.map { it.toDomain() } }

    suspend fun listAllPlaylists(): List<Playlist> =
        playlists.listAll().map { it.toDomain() }

    /** Removes one playlist plus all of its cached data in a single transaction. */
    suspend fun deletePlaylist(id: Long): Result<Unit> = runCatching {
        // Dependent rows are removed before the playlist row itself. Inside the transaction a
        // failure leaves every table as it was, and runCatching turns the thrown exception into a
        // failed Result instead of propagating it.
        db.withTransaction {
            episodes.deleteByPlaylist(id)
            watches.deleteByPlaylist(id)
            favorites.deleteByPlaylist(id)
            channels.deleteByPlaylist(id)
            vod.deleteByPlaylist(id)
            series.deleteByPlaylist(id)
            playlists.deleteById(id)
        }
    }

    suspend fun updatePlaylist(
        id: Long,
        name: String? = null,
        url: String? = null,
        username: String? = null,
        password: String? = null,
    ) {
        // An unknown id returns silently. A null or blank argument keeps the stored value, so no
        // field can be cleared through this method. A new URL goes through the same normalization
        // as in login.
        val existing = playlists.getById(id) ?: return
        playlists.upsert(existing.copy(
            name = name?.takeIf { it.isNotBlank() } ?: existing.name,
            xtreamUrl = url?.takeIf { it.isNotBlank() }?.let(XtreamUrls::normalize)
                ?: existing.xtreamUrl,
            xtreamUsername = username?.takeIf { it.isNotBlank() } ?: existing.xtreamUsername,
            xtreamPassword = password?.takeIf { it.isNotBlank() } ?: existing.xtreamPassword,
        ))
    }

    suspend fun login(name: String, url: String, username: String, password: String): LoginResult {
        val baseUrl = XtreamUrls.normalize(url)
        val playerApi = XtreamUrls.playerApi(baseUrl)
        // Any exception from the request, such as a network or parse error, ends the login with
        // its message, or with a fixed fallback text when the message is null.
        val response = try {
            xtream.login(playerApi, username, password)
        } catch (e: Exception) {
            return LoginResult.Error(e.message ?: "Server nicht erreichbar")
        }
        val info = response.user_info
        // The account is rejected when auth is 0 or the status reads "Disabled" in any letter
        // case, and the server's message is preferred for the error.
        if (info.auth == 0 || info.status.equals("Disabled", ignoreCase = true)) {
            return LoginResult.Error(info.message ?: "Zugang abgelehnt")
        }
        // exp_date may arrive as a numeric string or as a number of seconds, and both are turned
        // into milliseconds; "86400" and 86400 both give 86400000. Multiplying the Int by 1000L
        // yields a Long, so large second counts don't overflow. When exp_date is missing,
        // expiresAt stays null.
        val expires = info.exp_date?.let {
            it.asString()?.toLongOrNull()?.times(1000) ?: it.asInt()?.let { secs -> secs * 1000L }
        }
        // A name that is blank after trimming falls back to the username. The id returned by
        // upsert becomes the playlist id in the success result.
        val id = playlists.upsert(
            PlaylistEntity(
                name = name.trim().ifEmpty { username },
                xtreamUrl = baseUrl,
                xtreamUsername = username,
                xtreamPassword = password,
                expiresAt = expires,
            )
        )
        return LoginResult.Success(id)
    }

    suspend fun logoutAndWipe() {
        // Each playlist goes through deletePlaylist, so its cached rows go too. getOrThrow
        // rethrows the first failure, which stops the loop before the remaining tables are
        // cleared.
        playlists.listAll().forEach { deletePlaylist(it.id).getOrThrow() }
        playlists.deleteAll()
        watches.clear()
        favorites.clear()
    }

    // ---- Library: Favoriten- & Recent-Sammlungen ----

    suspend fun listFavoriteChannels(playlistId: Long): List<Channel> {
        // The type literal is compared with the stored type, which toggleFavorite writes as
        // FavoriteType.name. An empty id list returns at once without a database query, and
        // playlistId is passed only to the channel lookup.
        val ids = favorites.byType("CHANNEL").map { it.itemId }
        return if (ids.isEmpty()) emptyList()
        else channels.listByIds(playlistId, ids).map { it.toDomain() }
    }

    /**
     * Works like listFavoriteChannels, using the "MOVIE" type and the VOD table.
     */
    suspend fun listFavoriteMovies(playlistId: Long): List<VodItem> {
        val ids = favorites.byType("MOVIE").map { it.itemId }
        return if (ids.isEmpty()) emptyList()
        else vod.listByIds(playlistId, ids).map { it.toDomain() }
    }

    /**
     * Works like listFavoriteChannels, using the "SERIES" type and the series table.
     */
    suspend fun listFavoriteSeries(playlistId: Long): List<SeriesItem> {
        val ids = favorites.byType("SERIES").map { it.itemId }
        return if (ids.isEmpty()) emptyList()
        else series.listByIds(playlistId, ids).map { it.toDomain() }
    }

    suspend fun listRecentChannels(playlistId: Long, limit: Int = 50): List<Channel> {
        // The limit applies to all recent entries before the type filter, so with limit 50 and 30
        // movie entries among them, at most 20 channels remain. distinct drops repeated views of
        // the same channel.
        val ids = watches.recent(limit)
            .filter { it.type == "CHANNEL" }
            .map { it.itemId }
            .distinct()
        return if (ids.isEmpty()) emptyList()
        else channels.listByIds(playlistId, ids).map { it.toDomain() }
    }

    suspend fun listRecentMovies(playlistId: Long, limit: Int = 50): List<VodItem> {
        // Same pattern as listRecentChannels, keeping only entries of type "MOVIE".
        val ids = watches.recent(limit)
            .filter { it.type == "MOVIE" }
            .map { it.itemId }
            .distinct()
        return if (ids.isEmpty()) emptyList()
        else vod.listByIds(playlistId, ids).map { it.toDomain() }
    }

    suspend fun listRecentSeries(playlistId: Long, limit: Int = 50): List<SeriesItem> {
        // Series recency comes from "EPISODE" entries through their seriesId. Entries without a
        // seriesId are dropped, and several episodes of one series collapse to a single id.
        val ids = watches.recent(limit)
            .filter { it.type == "EPISODE" }
            .mapNotNull { it.seriesId }
            .distinct()
        return if (ids.isEmpty()) emptyList()
        else series.listByIds(playlistId, ids).map { it.toDomain() }
    }

    // ---- Library: Neu hinzugefügt ----

    suspend fun listNewMovies(playlistId: Long, limit: Int = 100): List<VodItem> =
        vod.listNew(playlistId, limit).map { it.toDomain() }

    suspend fun listNewSeries(playlistId: Long, limit: Int = 100): List<SeriesItem> =
        series.listNew(playlistId, limit).map { it.toDomain() }

    // ---- EPG (short EPG; empty on failure) ----

    suspend fun getShortEpg(channel: Channel): List<EpgEntry> {
        // Without an active playlist no request is made. Any exception inside the try, from the
        // network or from mapping, gives an empty list instead of an error.
        val pl = currentPlaylist() ?: return emptyList()
        return try {
            val response = xtream.getShortEpg(
                XtreamUrls.playerApi(pl.xtreamUrl),
                pl.xtreamUsername, pl.xtreamPassword, channel.externalId,
                limit = 10,
            )
            // Listings whose raw title is null or blank are skipped. Epoch-second timestamps are
            // preferred and multiplied by 1000, and the text start and end fields are only parsed
            // when a timestamp is missing or not numeric.
            response.epg_listings.mapNotNull { e ->
                val rawTitle = e.title
                if (rawTitle.isNullOrBlank()) return@mapNotNull null
                EpgEntry(
                    title = decodeBase64IfNeeded(rawTitle),
                    description = e.description?.let { decodeBase64IfNeeded(it) },
                    startMillis = e.start_timestamp?.asString()?.toLongOrNull()?.times(1000)
                        ?: parseEpgDate(e.start),
                    stopMillis = e.stop_timestamp?.asString()?.toLongOrNull()?.times(1000)
                        ?: parseEpgDate(e.end),
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * The Base64 check only looks at shape: at least 4 characters, a length divisible by 4, and
     * only letters, digits, '+', '/' or '='. isLetterOrDigit also accepts non-ASCII letters; for
     * those Base64.decode throws and the catch returns the trimmed text. The decoder from
     * newDecoder reports malformed UTF-8 by throwing rather than replacing bytes, which also ends
     * in the catch.
     */
    private fun decodeBase64IfNeeded(s: String): String {
        val trimmed = s.trim()
        val looksB64 = trimmed.length >= 4 && trimmed.length % 4 == 0 &&
            trimmed.all { it.isLetterOrDigit() || it == '+' || it == '/' || it == '=' }
        // If decoding throws, or the bytes are no UTF-8 text without control characters (a plain
        // word such as "News" only looked like Base64), the trimmed input is returned as is.
        return if (looksB64) try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.decode(trimmed, Base64.DEFAULT)))
                .toString().takeIf { d -> d.none { it.isISOControl() && !it.isWhitespace() } } ?: trimmed
        } catch (e: Exception) { trimmed } else trimmed
    }

    /**
     * Null or blank input gives null, and so does text that doesn't match the pattern, because
     * parse throws and runCatching absorbs it. The text is read as UTC, and a new formatter is
     * built on each call, so no SimpleDateFormat instance is shared between callers.
     */
    private fun parseEpgDate(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return runCatching { fmt.parse(s)?.time }.getOrNull()
    }

    /** Liest die Portal-Verbindungsauslastung (aktiv/maximal). */
    suspend fun connectionStatus(): ConnectionStatus? {
        // The login endpoint is called again only to read connection counts. A missing maximum, or
        // a missing active count under both field names, gives null, and so does any exception.
        val pl = currentPlaylist() ?: return null
        return try {
            val resp = xtream.login(XtreamUrls.playerApi(pl.xtreamUrl), pl.xtreamUsername, pl.xtreamPassword)
            val max = resp.user_info.max_connections?.asInt() ?: return null
            val active = resp.user_info.active_cons?.asInt()
                ?: resp.user_info.active_connections?.asInt() ?: return null
            ConnectionStatus(active, max)
        } catch (_: Exception) { null }
    }

    // ---- Channels ----

    suspend fun listChannels(
        playlistId: Long, category: String?, query: String?, offset: Int, limit: Int,
        excludeAdult: Boolean = false, pushAdultLast: Boolean = false,
    ): PagedResult<Channel> {
        // A blank query counts as no query. The total uses the same filters as the page, but
        // pushAdultLast goes only to list, since it changes the order and not the count. list
        // takes limit before offset.
        val q = query?.takeIf { it.isNotBlank() }
        val total = channels.countFiltered(playlistId, category, q, excludeAdult).toInt()
        val items = channels.list(playlistId, category, q, excludeAdult, pushAdultLast, limit, offset)
            .map { it.toDomain() }
        return PagedResult(items, total)
    }

    /**
     * The category list comes straight from the stored channel rows of this playlist.
     */
    suspend fun listChannelCategories(playlistId: Long): List<String> =
        channels.categories(playlistId)

    suspend fun getChannel(id: Long): Channel? = channels.get(id)?.toDomain()

    /** Full sync of the live list (categories + streams), reconciled by the stable stream id. */
    suspend fun syncLive(playlist: Playlist) {
        // All fetches happen before any database write, so a failing request throws out of the
        // method with the stored channels untouched.
        val api = XtreamUrls.playerApi(playlist.xtreamUrl)
        val cats = xtream.getLiveCategories(api, playlist.xtreamUsername, playlist.xtreamPassword)
        val streams = xtream.getLiveStreams(api, playlist.xtreamUsername, playlist.xtreamPassword)
        // The category id is normalized to a string so that it matches the string category_id of
        // each stream. A stream whose category id is missing or unknown gets a null category.
        val catMap = cats.associate { it.category_id.asString() to it.category_name }
        // Maps each stored provider id to its row id, so a returning stream updates its existing
        // row. A new stream gets id 0.
        val existing = channels.externalIdMap(playlist.id).associate { it.externalId to it.id }
        val incoming = HashSet<String>()

        // A stream without a stream_id is skipped, but idx still counts it, so posInPlaylist keeps
        // the provider's position. If the third stream is skipped, the fourth one still gets 3.
        val entities = streams.mapIndexedNotNull { idx, s ->
            val ext = s.stream_id.asString() ?: return@mapIndexedNotNull null
            incoming.add(ext)
            ChannelEntity(
                id = existing[ext] ?: 0,
                playlistId = playlist.id,
                externalId = ext,
                name = s.name,
                category = s.category_id?.asString()?.let(catMap::get),
                logoUrl = s.stream_icon,
                streamUrl = XtreamUrls.liveStreamUrl(
                    playlist.xtreamUrl, playlist.xtreamUsername, playlist.xtreamPassword, ext,
                ),
                epgId = s.epg_channel_id,
                posInPlaylist = idx,
            )
        }
        // Streams the provider no longer lists are deleted before the upsert.
        val obsolete = existing.keys - incoming
        if (obsolete.isNotEmpty()) channels.deleteByExternalIds(playlist.id, obsolete.toList())
        channels.upsertAll(entities)
        // In this document only the live sync records a sync time on the playlist.
        playlists.touchSync(playlist.id, System.currentTimeMillis())
    }

    // ---- VOD ----

    suspend fun listVod(
        playlistId: Long, category: String?, query: String?, offset: Int, limit: Int,
        excludeAdult: Boolean = false, pushAdultLast: Boolean = false,
    ): PagedResult<VodItem> {
        val q = query?.takeIf { it.isNotBlank() }
        val total = vod.countFiltered(playlistId, category, q, excludeAdult).toInt()
        val items = vod.list(playlistId, category, q, excludeAdult, pushAdultLast, limit, offset)
            .map { it.toDomain() }
        return PagedResult(items, total)
    }

    suspend fun listVodCategories(playlistId: Long): List<String> = vod.categories(playlistId)

    suspend fun getVod(id: Long): VodItem? = vod.get(id)?.toDomain()

    /**
     * Same fetch, reconcile and upsert steps as syncLive, for movies, without stamping a sync
     * time.
     */
    suspend fun syncVod(playlist: Playlist) {
        val api = XtreamUrls.playerApi(playlist.xtreamUrl)
        val cats = xtream.getVodCategories(api, playlist.xtreamUsername, playlist.xtreamPassword)
        val items = xtream.getVodStreams(api, playlist.xtreamUsername, playlist.xtreamPassword)
        val catMap = cats.associate { it.category_id.asString() to it.category_name }
        val existing = vod.externalIdMap(playlist.id).associate { it.externalId to it.id }
        val incoming = HashSet<String>()

        val entities = items.mapNotNull { v ->
            val ext = v.stream_id.asString() ?: return@mapNotNull null
            incoming.add(ext)
            // A missing or blank container extension defaults to "mp4", and the stream URL is
            // built with it.
            val containerExt = v.container_extension?.takeIf { it.isNotBlank() } ?: "mp4"
            // The 5-based rating is preferred over the plain rating. Duration uses integer
            // division, so 5399 seconds becomes 89 minutes.
            VodItemEntity(
                id = existing[ext] ?: 0,
                playlistId = playlist.id,
                externalId = ext,
                name = v.name,
                category = v.category_id?.asString()?.let(catMap::get),
                posterUrl = v.stream_icon,
                streamUrl = XtreamUrls.vodStreamUrl(
                    playlist.xtreamUrl, playlist.xtreamUsername, playlist.xtreamPassword,
                    ext, containerExt,
                ),
                rating = (v.rating_5based?.asDouble()) ?: v.rating?.asDouble(),
                year = v.yearRaw?.asInt(),
                plot = v.plot,
                durationMin = v.duration_secs?.asInt()?.let { it / 60 },
                genre = v.genre,
                trailerUrl = v.trailer,
                cast = v.cast,
                director = v.director,
            )
        }
        // As in syncLive, movies the provider no longer lists are deleted before the upsert.
        val obsolete = existing.keys - incoming
        if (obsolete.isNotEmpty()) vod.deleteByExternalIds(playlist.id, obsolete.toList())
        vod.upsertAll(entities)
    }

    // ---- Series ----

    suspend fun listSeries(
        playlistId: Long, category: String?, query: String?, offset: Int, limit: Int,
        excludeAdult: Boolean = false, pushAdultLast: Boolean = false,
    ): PagedResult<SeriesItem> {
        val q = query?.takeIf { it.isNotBlank() }
        val total = series.countFiltered(playlistId, category, q, excludeAdult).toInt()
        val items = series.list(playlistId, category, q, excludeAdult, pushAdultLast, limit, offset)
            .map { it.toDomain() }
        return PagedResult(items, total)
    }

    suspend fun listSeriesCategories(playlistId: Long): List<String> =
        series.categories(playlistId)

    suspend fun getSeries(id: Long): SeriesItem? = series.get(id)?.toDomain()

    /** Sync of the series index (without episodes). */
    suspend fun syncSeriesIndex(playlist: Playlist) {
        // Only the series rows are reconciled here. Episodes are loaded per series by
        // syncEpisodes.
        val api = XtreamUrls.playerApi(playlist.xtreamUrl)
        val cats = xtream.getSeriesCategories(api, playlist.xtreamUsername, playlist.xtreamPassword)
        val list = xtream.getSeries(api, playlist.xtreamUsername, playlist.xtreamPassword)
        val catMap = cats.associate { it.category_id.asString() to it.category_name }
        val existing = series.externalIdMap(playlist.id).associate { it.externalId to it.id }
        val incoming = HashSet<String>()
        val rows = list.mapNotNull { item ->
            val ext = item.series_id.asString() ?: return@mapNotNull null
            incoming.add(ext)
            SeriesEntity(
                id = existing[ext] ?: 0,
                playlistId = playlist.id,
                externalId = ext,
                name = item.name,
                category = item.category_id?.asString()?.let(catMap::get),
                coverUrl = item.cover,
                rating = (item.rating_5based?.asDouble()) ?: item.rating?.asDouble(),
                year = item.yearRaw?.asInt(),
                plot = item.plot,
            )
        }
        // Series the provider no longer lists are removed before the upsert.
        val obsolete = existing.keys - incoming
        if (obsolete.isNotEmpty()) series.deleteByExternalIds(playlist.id, obsolete.toList())
        series.upsertAll(rows)
    }

    suspend fun listEpisodes(seriesDbId: Long): List<Episode> =
        episodes.listForSeries(seriesDbId).map { it.toDomain() }

    suspend fun getEpisode(id: Long): Episode? = episodes.get(id)?.toDomain()

    /**
     * Finds an episode by the stream URL that syncEpisodes built and stored for it.
     */
    suspend fun getEpisodeByUrl(streamUrl: String): Episode? = episodes.getByStreamUrl(streamUrl)?.toDomain()

    /** Loads and cleanly replaces all episodes for a series. */
    suspend fun syncEpisodes(playlist: Playlist, seriesDbId: Long, seriesExtId: String) {
        val api = XtreamUrls.playerApi(playlist.xtreamUrl)
        val details = xtream.getSeriesInfo(
            api, playlist.xtreamUsername, playlist.xtreamPassword, seriesExtId,
        )
        // Existing ids are looked up only within this series, keyed by the provider's episode id.
        val existing = episodes.listForSeries(seriesDbId).associate { it.externalId to it.id }
        val rows = mutableListOf<EpisodeEntity>()
        (details.episodes ?: emptyMap()).forEach { (seasonKey, eps) ->
            val seasonNumber = seasonKey.toIntOrNull() ?: 0
            eps.forEach { ep ->
                val extId = ep.id.asString() ?: return@forEach
                val epNumber = ep.episode_num.asInt() ?: return@forEach
                // A missing or blank container extension defaults to "mp4".
                val ext = ep.container_extension?.takeIf { it.isNotBlank() } ?: "mp4"
                rows.add(
                    EpisodeEntity(
                        id = existing[extId] ?: 0,
                        seriesId = seriesDbId,
                        externalId = extId,
                        seasonNumber = seasonNumber,
                        episodeNumber = epNumber,
                        title = ep.title,
                        streamUrl = XtreamUrls.seriesStreamUrl(
                            playlist.xtreamUrl, playlist.xtreamUsername, playlist.xtreamPassword,
                            extId, ext,
                        ),
                        plot = ep.info?.plot,
                        durationSecs = ep.info?.duration_secs?.asInt(),
                    )
                )
            }
        }
        // Replace the series' episodes in one transaction, so no reader finds the series without them.
        db.withTransaction {
            episodes.deleteAllForSeries(seriesDbId)
            // Each row keeps the id stored under its provider id, so watch entries stay attached.
            episodes.upsertAll(rows)
        }
    }

    // ---- Watch positions / history ----

    suspend fun recordWatch(entry: WatchEntry) {
        // The entry is stored as given, and the DAO's upsert decides whether an existing row is
        // replaced.
        watches.upsert(entry.toEntity())
    }

    /**
     * The enum name is the stored type string, the same form listRecentChannels compares with
     * "CHANNEL".
     */
    suspend fun lastWatchFor(type: WatchType, itemId: Long): WatchEntry? =
        watches.lastFor(type.name, itemId)?.toDomain()

    /** Most recent watch entry of a series. */
    suspend fun lastWatchForSeries(seriesId: Long): WatchEntry? =
        watches.lastForSeries(seriesId)?.toDomain()

    /** Deletes the watch entry of one item. */
    suspend fun removeWatchEntry(type: WatchType, itemId: Long) {
        // Only the entry matching both the type name and the item id is removed.
        watches.deleteByTypeAndItem(type.name, itemId)
    }

    /** Forgets every watch entry of a series. */
    suspend fun removeSeriesFromHistory(seriesId: Long) {
        watches.deleteAllForSeries(seriesId)
    }

    /**
     * Selection and order of the entries are left to the DAO query, and the limit is passed
     * through.
     */
    suspend fun continueWatching(limit: Int = 20): List<WatchEntry> =
        watches.continueWatching(limit).map { it.toDomain() }

    suspend fun recentWatches(limit: Int = 50): List<WatchEntry> =
        watches.recent(limit).map { it.toDomain() }

    suspend fun clearWatchHistory() {
        watches.clear()
    }

    // ---- Favorites ----

    suspend fun isFavorite(type: FavoriteType, itemId: Long): Boolean =
        favorites.isFavorite(type.name, itemId)

    /** Toggles the favorite status and returns the new state. */
    suspend fun toggleFavorite(type: FavoriteType, itemId: Long): Boolean {
        // Reads the current state first, so a second toggle on the same pair undoes the first one.
        // The two calls don't share a transaction.
        return if (favorites.isFavorite(type.name, itemId)) {
            favorites.delete(type.name, itemId)
            false
        } else {
            // The row is stored with the enum name as its type, which the list helpers above match
            // by literal.
            favorites.upsert(FavoriteEntity(type = type.name, itemId = itemId))
            true
        }
    }

    /**
     * The type's enum name selects the rows, and each one is mapped to a domain model.
     */
    suspend fun listFavorites(type: FavoriteType): List<Favorite> =
        favorites.byType(type.name).map { it.toDomain() }

    suspend fun clearFavorites() {
        favorites.clear()
    }
}
