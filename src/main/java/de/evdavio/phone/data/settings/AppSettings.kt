/*
 * Reads and writes the app's preferences in one DataStore file. Each setting is a Flow that maps
 * the stored value, or a fixed default when none is stored, and has a suspend setter that writes
 * through set. Readers see a new value on their next emission after the edit completes.
 */
package de.evdavio.phone.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * intervalMs is in milliseconds; for example, EVERY_6_HOURS is 6 × 60 × 60 × 1000 = 21,600,000,
 * and OFF is 0. label is the German text shown for the mode.
 */
enum class AutoSyncMode(val intervalMs: Long, val label: String) {
    OFF(0L, "Aus"),
    EVERY_6_HOURS(6L * 60 * 60 * 1000, "Alle 6 Stunden"),
    DAILY(24L * 60 * 60 * 1000, "Täglich"),
    WEEKLY(7L * 24 * 60 * 60 * 1000, "Wöchentlich"),
}

/** The app's settings, kept in DataStore. */
class AppSettings(context: Context) {
    /**
     * DataStore allows one active instance per file in a process, so this class must be created
     * only once.
     */
    private val store: DataStore<Preferences> =
        PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("settings") }

    /**
     * These are the stored key names; changing one leaves old values unread.
     */
    private val autoSyncModeKey = stringPreferencesKey("auto_sync_mode")
    private val lastAutoSyncAtKey = longPreferencesKey("last_auto_sync_at")
    private val lastUpdateCheckAtKey = longPreferencesKey("last_update_check_at")
    private val lastUpdateDismissedVersionKey = longPreferencesKey("last_update_dismissed_version")
    private val playbackSpeedKey = floatPreferencesKey("playback_speed")
    private val autoPlayNextKey = booleanPreferencesKey("auto_play_next")
    private val activePlaylistIdKey = longPreferencesKey("active_playlist_id")
    private val excludeAdultKey = booleanPreferencesKey("exclude_adult")
    private val pushAdultLastKey = booleanPreferencesKey("push_adult_last")

    /**
     * A missing value and a name that is no longer an AutoSyncMode both give DAILY.
     */
    val autoSyncMode: Flow<AutoSyncMode> = store.data.map { p ->
        p[autoSyncModeKey]?.let { runCatching { AutoSyncMode.valueOf(it) }.getOrNull() } ?: AutoSyncMode.DAILY
    }
    val lastAutoSyncAt: Flow<Long> = store.data.map { it[lastAutoSyncAtKey] ?: 0L }
    val lastUpdateCheckAt: Flow<Long> = store.data.map { it[lastUpdateCheckAtKey] ?: 0L }
    val lastUpdateDismissedVersion: Flow<Long> = store.data.map { it[lastUpdateDismissedVersionKey] ?: 0L }
    /**
     * Playback runs at 1.0× and auto-play next is on until the user sets otherwise.
     */
    val playbackSpeed: Flow<Float> = store.data.map { it[playbackSpeedKey] ?: 1.0f }
    val autoPlayNext: Flow<Boolean> = store.data.map { it[autoPlayNextKey] ?: true }
    /** Id of the active playlist; null means the first playlist. */
    val activePlaylistId: Flow<Long?> = store.data.map { it[activePlaylistIdKey] }
    /**
     * Adult content is shown by default but sorted to the end.
     */
    val excludeAdult: Flow<Boolean> = store.data.map { it[excludeAdultKey] ?: false }
    val pushAdultLast: Flow<Boolean> = store.data.map { it[pushAdultLastKey] ?: true }

    suspend fun setAutoSyncMode(mode: AutoSyncMode) = set(autoSyncModeKey, mode.name)
    suspend fun setLastAutoSyncAt(time: Long) = set(lastAutoSyncAtKey, time)
    suspend fun setLastUpdateCheckAt(time: Long) = set(lastUpdateCheckAtKey, time)
    suspend fun setLastUpdateDismissedVersion(version: Long) = set(lastUpdateDismissedVersionKey, version)
    suspend fun setPlaybackSpeed(speed: Float) = set(playbackSpeedKey, speed)
    suspend fun setAutoPlayNext(on: Boolean) = set(autoPlayNextKey, on)
    suspend fun setActivePlaylistId(id: Long?) = set(activePlaylistIdKey, id)
    suspend fun setExcludeAdult(on: Boolean) = set(excludeAdultKey, on)
    suspend fun setPushAdultLast(on: Boolean) = set(pushAdultLastKey, on)

    /**
     * A null value removes the key, so the flow falls back to its default; for example,
     * setActivePlaylistId(null) returns to the first playlist. edit applies the change atomically.
     */
    private suspend fun <T> set(key: Preferences.Key<T>, value: T?) {
        store.edit { if (value == null) it.remove(key) else it[key] = value }
    }
}
