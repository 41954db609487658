/*
 * Tests the repository directly against the stub catalogue, without any UI. The tests cover login
 * outcomes, the id-keeping resync after a server change, the list filters and paging, episode
 * sync, short EPG decoding, and favourites, watch history and connection status. Most tests start
 * from loggedIn, which stores and syncs one "demo" playlist. List calls take playlist id,
 * category, query, offset and limit, in that order. Their total counts all matches regardless of
 * the page.
 */
package de.evdavio.phone.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import de.evdavio.phone.Stub
import de.evdavio.phone.app
import de.evdavio.phone.data.model.ConnectionStatus
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.WatchEntry
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.data.repository.LoginResult
import de.evdavio.phone.loggedIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.net.ServerSocket

@RunWith(AndroidJUnit4::class)
class RepositoryTest {
    /**
     * A getter, so each use goes to the container of the current test's application.
     */
    private val repo get() = app.container.repository

    @Test
    fun loginStoresPlaylistOrRefuses() = runBlocking {
        // A blank name and a trailing slash are passed in. The playlist is expected to be named
        // after the username, and to store the URL without the slash.
        val ok = repo.login(" ", Stub.url() + "/", "demo", "geheim") as LoginResult.Success
        val p = repo.listAllPlaylists().single()
        assertEquals(ok.playlistId, p.id)
        assertEquals("demo", p.name)
        assertEquals(Stub.url(), p.xtreamUrl)
        // The expiry is stored exactly as the stub reports it.
        assertEquals(1893456000000L, p.expiresAt)

        // assertEquals relies on Error comparing by its message.
        assertEquals(LoginResult.Error("Zugang abgelehnt"), repo.login("x", Stub.url(), "demo", "falsch"))
        assertEquals(LoginResult.Error("Konto gesperrt"), repo.login("x", Stub.url(), "gesperrt", "geheim"))
        // Port 0 lets the system pick a free port, and use closes the socket again. The port is
        // then known to have no listener.
        val closedPort = ServerSocket(0).use { it.localPort }
        // The URL here has no scheme, and only an Error result is required.
        assertTrue(repo.login("x", "127.0.0.1:$closedPort", "demo", "geheim") is LoginResult.Error)
        // None of the three failed logins may add a playlist.
        assertEquals(1, repo.listAllPlaylists().size)
    }

    @Test
    fun syncReconcilesByProviderId() = runBlocking {
        val p = loggedIn()
        // Offset 0 and limit 50 return all four channels in catalogue order.
        val before = repo.listChannels(p.id, null, null, 0, 50).items
        assertEquals(listOf("Tagesschau 24", "Welt Nachrichten", "Sport Eins", "Nachtkanal"), before.map { it.name })
        assertEquals("Nachrichten", before[1].category)
        // A stream URL is the base URL, then "live", user, password and the stream id with ".ts".
        assertEquals("${p.xtreamUrl}/live/demo/geheim/101.ts", before[0].streamUrl)

        // A second server lists one channel less: the others keep their ids, the missing one goes.
        val cat = JSONObject(File("stubs/catalogue.json").readText())
        // Index 1 of the live streams is "Welt Nachrichten". The first movie is dropped as well.
        cat.getJSONArray("live_streams").remove(1)
        cat.getJSONArray("vod_streams").remove(0)
        val file = File.createTempFile("catalogue", ".json").apply { writeText(cat.toString()) }
        // Points the playlist at a second server process that serves the edited catalogue.
        repo.updatePlaylist(p.id, url = Stub.url(file))
        val moved = repo.currentPlaylist()!!
        repo.syncLive(moved)
        repo.syncVod(moved)
        val after = repo.listChannels(p.id, null, null, 0, 50).items
        // The remaining channels must keep their old ids, and the removed one must be gone.
        assertEquals(before.filter { it.name != "Welt Nachrichten" }.map { it.id }, after.map { it.id })
        // 58 movies less the one removed gives 57.
        assertEquals(57, repo.listVod(p.id, null, null, 0, 0).total)
        assertTrue(moved.lastSyncAt!! > 0)
    }

    @Test
    fun listsFilterByCategoryQueryAdultAndPage() = runBlocking {
        val p = loggedIn()
        // Offset 50 and limit 50 within 55 archive films return only the last five, numbers 51 to
        // 55.
        val archive = repo.listVod(p.id, "Archiv", null, 50, 50)
        assertEquals(55, archive.total)
        assertEquals(listOf("Archivfilm 51", "Archivfilm 52", "Archivfilm 53", "Archivfilm 54", "Archivfilm 55"), archive.items.map { it.name })
        // The lower-case query "weg" finds "Der lange Weg", so the search ignores case.
        assertEquals(listOf("Der lange Weg"), repo.listVod(p.id, null, "weg", 0, 50).items.map { it.name })
        assertEquals(58, repo.listVod(p.id, null, null, 0, 0).total)
        // excludeAdult drops one movie, so 58 becomes 57.
        assertEquals(57, repo.listVod(p.id, null, null, 0, 0, excludeAdult = true).total)
        // With pushAdultLast, the adult title sorts after all others, even on a page holding every
        // movie.
        assertEquals("Mitternacht", repo.listVod(p.id, null, null, 0, 100, pushAdultLast = true).items.last().name)
        assertEquals(listOf("Tagesschau 24", "Welt Nachrichten", "Sport Eins"),
            repo.listChannels(p.id, null, null, 0, 50, excludeAdult = true).items.map { it.name })
        assertEquals(listOf("Nachrichten", "Sport", "Adult XXX"), repo.listChannelCategories(p.id))
        assertEquals(listOf("Kommissar Kühn"), repo.listSeries(p.id, "Krimi", null, 0, 50).items.map { it.name })
        // A limit of 2 gives the two newest archive films, newest first.
        assertEquals(listOf("Archivfilm 55", "Archivfilm 54"), repo.listNewMovies(p.id, 2).map { it.name })

        val movie = repo.listVod(p.id, null, "Der lange", 0, 1).items.single()
        // Duration in minutes, genre, director, rating and year parsed from the movie's details.
        assertEquals(listOf(105, "Drama", "Lena Vogt", 4.2, 2021), listOf(movie.durationMin, movie.genre, movie.director, movie.rating, movie.year))
        assertTrue(movie.trailerUrl!!.endsWith("/trailer/1001.mp4"))
        assertTrue(movie.streamUrl.endsWith("/movie/demo/geheim/1001.mkv"))
    }

    @Test
    fun episodesSyncBySeason() = runBlocking {
        val p = loggedIn()
        val series = repo.listSeries(p.id, null, "Kommissar", 0, 1).items.single()
        // Two syncs in a row must not duplicate episodes, so four remain.
        repo.syncEpisodes(p, series.id, series.externalId)
        repo.syncEpisodes(p, series.id, series.externalId)
        val eps = repo.listEpisodes(series.id)
        // Episodes come back ordered by season, then episode.
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1, 2 to 2), eps.map { it.seasonNumber to it.episodeNumber })
        assertEquals("${p.xtreamUrl}/series/demo/geheim/70201.mkv", eps[2].streamUrl)
        // Each episode keeps its own container extension, here ".mkv" and ".mp4".
        assertEquals("${p.xtreamUrl}/series/demo/geheim/70102.mp4", eps[1].streamUrl)
        assertEquals(2700, eps[1].durationSecs)
    }

    @Test
    fun shortEpgDecodesBase64AndTimes() = runBlocking {
        val p = loggedIn()
        val channels = repo.listChannels(p.id, null, null, 0, 50).items
        // channels[0] is "Tagesschau 24", the first channel in catalogue order.
        val epg = repo.getShortEpg(channels[0])
        assertEquals(listOf("Nachrichten", "Wetter"), epg.map { it.title })
        assertEquals("Die Lage", epg[0].description)
        assertEquals(1767261600000L, epg[0].startMillis)
        assertEquals(1767263400000L, epg[0].stopMillis)
        // The second entry starts exactly where the first stops.
        assertEquals(1767263400000L, epg[1].startMillis)
        assertEquals("Fußball live", repo.getShortEpg(channels[2]).single().title)
        // A channel without EPG data gives an empty list rather than an error.
        assertEquals(emptyList<Any>(), repo.getShortEpg(channels[1]))
    }

    @Test
    fun favouritesWatchesAndConnections() = runBlocking {
        val p = loggedIn()
        val movies = repo.listVod(p.id, "Drama", null, 0, 50).items + repo.listVod(p.id, "Action", null, 0, 50).items
        // toggleFavorite returns the new state: true on the first tap, false on the second.
        assertTrue(repo.toggleFavorite(FavoriteType.MOVIE, movies[0].id))
        assertEquals(listOf(movies[0].id), repo.listFavoriteMovies(p.id).map { it.id })
        assertEquals(false, repo.toggleFavorite(FavoriteType.MOVIE, movies[0].id))
        assertEquals(emptyList<Any>(), repo.listFavorites(FavoriteType.MOVIE))

        repo.recordWatch(WatchEntry(WatchType.MOVIE, movies[0].id, progressSec = 100, durationSec = 6000, watchedAt = 1))
        repo.recordWatch(WatchEntry(WatchType.MOVIE, movies[1].id, progressSec = 5900, durationSec = 6000, completed = true, watchedAt = 2))
        // A second entry for the same movie replaces the first. Recent order follows watchedAt,
        // newest first: movies[0] at 3, then movies[1] at 2.
        repo.recordWatch(WatchEntry(WatchType.MOVIE, movies[0].id, progressSec = 200, durationSec = 6000, watchedAt = 3))
        assertEquals(listOf(movies[0].id, movies[1].id), repo.listRecentMovies(p.id).map { it.id })
        // The completed entry is left out, so only the one at 200 seconds can be continued.
        assertEquals(listOf(200), repo.continueWatching().map { it.progressSec })
        assertEquals(200, repo.lastWatchFor(WatchType.MOVIE, movies[0].id)!!.progressSec)
        repo.removeWatchEntry(WatchType.MOVIE, movies[0].id)
        assertEquals(listOf(movies[1].id), repo.recentWatches().map { it.itemId })

        // For "demo" the status holds the two shown values, and the limit is not reached.
        assertEquals(ConnectionStatus(0, 2), repo.connectionStatus())
        assertEquals(false, repo.connectionStatus()!!.limitReached)
        // loggedIn makes the "voll" playlist active, so the next status is that account's.
        val full = loggedIn("voll")
        assertEquals(true, repo.connectionStatus()!!.limitReached)

        repo.toggleFavorite(FavoriteType.MOVIE, movies[1].id)
        // getOrThrow fails the test if the delete result is a failure.
        repo.deletePlaylist(p.id).getOrThrow()
        assertEquals(listOf(full.id), repo.listAllPlaylists().map { it.id })
        assertEquals(emptyList<Any>(), repo.recentWatches())
        // Deleting a playlist also removes its watch entries, favourites and movies.
        assertEquals(emptyList<Any>(), repo.listFavorites(FavoriteType.MOVIE))
        assertEquals(0, repo.listVod(p.id, null, null, 0, 0).total)
        repo.logoutAndWipe()
        // logoutAndWipe clears the active playlist and the remaining playlist's channels.
        assertNull(repo.currentPlaylist())
        assertEquals(0, repo.listChannels(full.id, null, null, 0, 0).total)
    }
}
