/*
 * Builds the settings, HTTP client, JSON parser, database and repository once and shares them; the
 * repository receives the active-playlist flow rather than a fixed id.
 */
package de.evdavio.phone.di

import android.content.Context
import androidx.room.Room
import de.evdavio.phone.data.db.CheckTvDatabase
import de.evdavio.phone.data.repository.CheckTvRepository
import de.evdavio.phone.data.settings.AppSettings
import de.evdavio.phone.data.xtream.XtreamApi
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The app's single instances, created once by CheckTvApp. */
class AppContainer(context: Context) {
    val settings = AppSettings(context)
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * Unknown keys are skipped, and with coerceInputValues a JSON null for a non-null field that
     * has a default takes that default instead of failing.
     */
    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    private val database = Room.databaseBuilder(context, CheckTvDatabase::class.java, "checktv.db").build()
    val repository = CheckTvRepository(database, XtreamApi(httpClient, json), settings.activePlaylistId)
}
