/*
 * Declares the Room database that holds playlists, catalogue rows, episodes, watch history and
 * favorites, and hands out one DAO per table. The schema is version 1, and no schema file is
 * exported.
 */
package de.evdavio.phone.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        PlaylistEntity::class, ChannelEntity::class, VodItemEntity::class, SeriesEntity::class,
        EpisodeEntity::class, WatchEntity::class, FavoriteEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class CheckTvDatabase : RoomDatabase() {
    abstract fun playlistDao(): PlaylistDao
    abstract fun channelDao(): ChannelDao
    abstract fun vodDao(): VodDao
    abstract fun seriesDao(): SeriesDao
    abstract fun episodeDao(): EpisodeDao
    abstract fun watchDao(): WatchDao
    abstract fun favoriteDao(): FavoriteDao
}
