/*
 * Pure string builders: normalize cleans the typed address once, and the other functions append
 * fixed paths to that result, placing username and password as path segments.
 */
package de.evdavio.phone.data.xtream

/** Builds the provider's URLs from the base URL the user typed. */
object XtreamUrls {
    /** "host:8080/" becomes "http://host:8080". */
    fun normalize(url: String): String {
        // trimEnd drops every trailing slash, so "h.tv//" becomes "h.tv"; a given scheme such as
        // https is kept.
        val trimmed = url.trim().trimEnd('/')
        return if (trimmed.contains("://")) trimmed else "http://$trimmed"
    }

    fun playerApi(baseUrl: String) = "$baseUrl/player_api.php"

    fun liveStreamUrl(baseUrl: String, username: String, password: String, streamId: String) =
        "$baseUrl/live/$username/$password/$streamId.ts"

    fun vodStreamUrl(baseUrl: String, username: String, password: String, streamId: String, extension: String) =
        "$baseUrl/movie/$username/$password/$streamId.$extension"

    fun seriesStreamUrl(baseUrl: String, username: String, password: String, episodeId: String, extension: String) =
        "$baseUrl/series/$username/$password/$episodeId.$extension"
}
