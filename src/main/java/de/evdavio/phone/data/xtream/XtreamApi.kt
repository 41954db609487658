/*
 * Calls the provider's player API over HTTP and decodes its JSON into the serializable types
 * below. Every public call goes through get, which adds the credentials, an optional action and
 * extra parameters as query parameters, runs the blocking request on the IO dispatcher and decodes
 * the body with the given serializer. The extension functions read fields that providers send
 * either as text or as numbers.
 */
package de.evdavio.phone.data.xtream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** The Xtream player API (player_api.php) of an IPTV provider. */
class XtreamApi(private val client: OkHttpClient, private val json: Json) {

    /**
     * Sends no action parameter; the reply is decoded as LoginResponse.
     */
    suspend fun login(playerApi: String, username: String, password: String): LoginResponse =
        get(playerApi, username, password, LoginResponse.serializer())

    suspend fun getLiveCategories(playerApi: String, username: String, password: String): List<XtreamCategory> =
        get(playerApi, username, password, ListSerializer(XtreamCategory.serializer()), "get_live_categories")

    suspend fun getLiveStreams(playerApi: String, username: String, password: String): List<LiveStream> =
        get(playerApi, username, password, ListSerializer(LiveStream.serializer()), "get_live_streams")

    suspend fun getVodCategories(playerApi: String, username: String, password: String): List<XtreamCategory> =
        get(playerApi, username, password, ListSerializer(XtreamCategory.serializer()), "get_vod_categories")

    suspend fun getVodStreams(playerApi: String, username: String, password: String): List<VodStream> =
        get(playerApi, username, password, ListSerializer(VodStream.serializer()), "get_vod_streams")

    suspend fun getSeriesCategories(playerApi: String, username: String, password: String): List<XtreamCategory> =
        get(playerApi, username, password, ListSerializer(XtreamCategory.serializer()), "get_series_categories")

    suspend fun getSeries(playerApi: String, username: String, password: String): List<SeriesStream> =
        get(playerApi, username, password, ListSerializer(SeriesStream.serializer()), "get_series")

    suspend fun getSeriesInfo(playerApi: String, username: String, password: String, seriesId: String): SeriesInfoResponse =
        get(playerApi, username, password, SeriesInfoResponse.serializer(), "get_series_info", "series_id" to seriesId)

    /**
     * limit is sent as text; for example, 4 becomes limit=4.
     */
    suspend fun getShortEpg(
        playerApi: String, username: String, password: String, streamId: String, limit: Int,
    ): ShortEpgResponse = get(
        playerApi, username, password, ShortEpgResponse.serializer(), "get_short_epg",
        "stream_id" to streamId, "limit" to limit.toString(),
    )

    /**
     * withContext moves the blocking execute call onto Dispatchers.IO, so callers may suspend from
     * the main thread.
     */
    private suspend fun <T> get(
        playerApi: String, username: String, password: String, serializer: KSerializer<T>,
        action: String? = null, vararg params: Pair<String, String>,
    ): T = withContext(Dispatchers.IO) {
        // toHttpUrl throws IllegalArgumentException for a string that is not an http or https URL.
        // addQueryParameter percent-encodes each value, so credentials containing & or = stay
        // intact.
        val url = playerApi.toHttpUrl().newBuilder()
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .apply { action?.let { addQueryParameter("action", it) } }
            .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        // use closes the response, and with it the body, on success and on exceptions alike.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            // A body that does not match the serializer throws a SerializationException to the
            // caller.
            json.decodeFromString(serializer, response.body!!.string())
        }
    }
}

/** Values arrive as text or as numbers, depending on the provider. */
fun JsonElement.asString(): String? =
    (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.takeIf { it.isNotBlank() }

/**
 * Whole numbers parse directly, and decimals are truncated toward zero. Example: "12" gives 12,
 * "4.7" gives 4, and "abc" or blank text gives null.
 */
fun JsonElement.asInt(): Int? = asString()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }

/**
 * Gives null for JSON null, arrays, objects, and blank or non-numeric text.
 */
fun JsonElement.asDouble(): Double? = asString()?.toDoubleOrNull()

/**
 * A reply without user_info decodes to a UserInfo with auth 0.
 */
@Serializable
data class LoginResponse(val user_info: UserInfo = UserInfo())

/**
 * The counts and expiry are kept as raw JsonElement, so either text or numbers decode; both
 * connection-count keys are kept.
 */
@Serializable
data class UserInfo(
    val auth: Int = 0,
    val status: String? = null,
    val message: String? = null,
    val exp_date: JsonElement? = null,
    val max_connections: JsonElement? = null,
    val active_cons: JsonElement? = null,
    val active_connections: JsonElement? = null,
)

/**
 * The defaults let entries with missing fields decode instead of failing.
 */
@Serializable
data class XtreamCategory(val category_id: JsonElement = JsonNull, val category_name: String = "")

@Serializable
data class LiveStream(
    val stream_id: JsonElement = JsonNull,
    val name: String = "",
    val category_id: JsonElement? = null,
    val stream_icon: String? = null,
    val epg_channel_id: String? = null,
)

/**
 * yearRaw is read from the JSON key year; like the other JsonElement fields, it accepts text or
 * numbers.
 */
@Serializable
data class VodStream(
    val stream_id: JsonElement = JsonNull,
    val name: String = "",
    val category_id: JsonElement? = null,
    val stream_icon: String? = null,
    val container_extension: String? = null,
    val rating: JsonElement? = null,
    val rating_5based: JsonElement? = null,
    @SerialName("year") val yearRaw: JsonElement? = null,
    val plot: String? = null,
    val duration_secs: JsonElement? = null,
    val genre: String? = null,
    val trailer: String? = null,
    val cast: String? = null,
    val director: String? = null,
)

@Serializable
data class SeriesStream(
    val series_id: JsonElement = JsonNull,
    val name: String = "",
    val category_id: JsonElement? = null,
    val cover: String? = null,
    val rating: JsonElement? = null,
    val rating_5based: JsonElement? = null,
    @SerialName("year") val yearRaw: JsonElement? = null,
    val plot: String? = null,
)

/**
 * episodes maps string keys to episode lists and is null when the key is absent.
 */
@Serializable
data class SeriesInfoResponse(val episodes: Map<String, List<XtreamEpisode>>? = null)

/**
 * id and episode_num accept text or numbers; info may be missing.
 */
@Serializable
data class XtreamEpisode(
    val id: JsonElement = JsonNull,
    val episode_num: JsonElement = JsonNull,
    val title: String = "",
    val container_extension: String? = null,
    val info: EpisodeInfo? = null,
)

@Serializable
data class EpisodeInfo(val plot: String? = null, val duration_secs: JsonElement? = null)

/**
 * A missing epg_listings decodes as an empty list.
 */
@Serializable
data class ShortEpgResponse(val epg_listings: List<EpgListing> = emptyList())

/**
 * Both the text times and the raw timestamps are kept, and every field may be absent.
 */
@Serializable
data class EpgListing(
    val title: String? = null,
    val description: String? = null,
    val start: String? = null,
    val end: String? = null,
    val start_timestamp: JsonElement? = null,
    val stop_timestamp: JsonElement? = null,
)
