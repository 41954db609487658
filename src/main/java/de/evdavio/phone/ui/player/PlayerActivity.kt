/*
 * Plays one stream URL, taken from intent extras, in a full-screen Media3 ExoPlayer. It adds an
 * in-app error overlay with retry, picture-in-picture, and an optional "next episode" button.
 * onCreate builds the whole view tree in code, then checks the repository's connection status in a
 * coroutine and either warns first or calls safeInit, which builds the player. A player listener
 * drives the loading spinner, caches the duration, starts a once-per-second poll for the
 * next-episode countdown, and on end either chains to the next episode or finishes. Position,
 * duration and the ended flag are cached from the player so recordWatchHistory can still report
 * progress after releasePlayer has dropped it.
 */
package de.evdavio.phone.ui.player

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import de.evdavio.phone.CheckTvApp
import de.evdavio.phone.data.model.ConnectionStatus
import de.evdavio.phone.data.model.WatchEntry
import de.evdavio.phone.data.model.WatchType
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * Player-Activity mit Fehler-Overlay im App-UI.
 *
 * - NextLib NextRenderersFactory (Software-Decoder wenn nötig)
 * - DefaultHttpDataSource mit eigenem User-Agent
 * - Fehler-Overlay im App-UI (kein Crash-Dialog)
 * - "Erneut versuchen"-Button
 */
@OptIn(UnstableApi::class)
class PlayerActivity : ComponentActivity() {

    /**
     * These views are assigned in onCreate; hideSystemUi runs before playerView exists, which is
     * why it checks isInitialized.
     */
    private lateinit var playerView: PlayerView
    private lateinit var loadingView: ProgressBar
    private lateinit var errorOverlay: LinearLayout
    private lateinit var errorText: TextView

    /**
     * Null before initializePlayer and after releasePlayer; every later use goes through a null
     * check or safe call.
     */
    private var player: ExoPlayer? = null
    /**
     * Stored once the URL is validated, so the retry button can rebuild the player for the same
     * stream.
     */
    private var streamUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw under the system bars; together with hideSystemUi this gives an
        // edge-to-edge video. Here hideSystemUi targets the decor view, because playerView is not
        // assigned yet.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()

        // Live streams get no seek buttons; a missing extra counts as VOD.
        val isLive = intent.getBooleanExtra(EXTRA_IS_LIVE, false)

        playerView = PlayerView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            useController = true
            controllerShowTimeoutMs = 3500
            setShowSubtitleButton(true)
            setShowFastForwardButton(!isLive)
            setShowRewindButton(!isLive)
            setShowNextButton(false)
            setShowPreviousButton(false)
            setShowShuffleButton(false)
            setBackgroundColor(Color.BLACK)
        }

        loadingView = ProgressBar(this).apply {
            // Layout sizes here and in the margins below are raw pixels, not dp.
            layoutParams = FrameLayout.LayoutParams(120, 120, Gravity.CENTER)
            isIndeterminate = true
        }

        titleView = TextView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP
            ).apply {
                setMargins(48, 32, 48, 0)
            }
            setTextColor(Color.WHITE)
            textSize = 14f
            setShadowLayer(4f, 0f, 1f, Color.BLACK)
            text = intent.getStringExtra(EXTRA_TITLE) ?: ""
            visibility = View.GONE
        }

        errorOverlay = LinearLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // ARGB colour with alpha 0xCC over black, so the video stays faintly visible behind
            // the error text.
            setBackgroundColor(0xCC000000.toInt())
            visibility = View.GONE
            setPadding(64, 64, 64, 64)
        }

        errorText = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 32)
        }

        val retryBtn = Button(this).apply {
            text = "Erneut versuchen"
            setOnClickListener {
                errorOverlay.visibility = View.GONE
                loadingView.visibility = View.VISIBLE
                // Releases the old player first so that two players never exist at once;
                // releasePlayer also refreshes lastPositionMs from the current position.
                releasePlayer()
                // Falls wir eine letzte Position hatten, diese wiederverwenden,
                // ansonsten ursprüngliche Startposition.
                val resume = if (lastPositionMs > 0) lastPositionMs else startAtMs
                // Example: a failure at 125000 ms leaves lastPositionMs at 125000 and retry seeks
                // there; if no position was ever cached, it is 0 and startAtMs from the intent is
                // used.
                safeInit(streamUrl, resume)
            }
        }
        val closeBtn = Button(this).apply {
            text = "Schliessen"
            setOnClickListener { finish() }
        }
        errorOverlay.addView(errorText)
        errorOverlay.addView(retryBtn)
        errorOverlay.addView(closeBtn)

        // Floating "Naechste Episode"-Button — wird nur eingeblendet, wenn die
        // Voraussetzungen erfuellt sind (siehe checkNextEpisodeButtonVisibility).
        val hasNext = !intent.getStringExtra(EXTRA_NEXT_URL).isNullOrEmpty()
        // Created only when the next-URL extra is non-empty; otherwise nextEpisodeButton stays
        // null and the poll returns at once.
        val nextBtn: Button? = if (hasNext) Button(this).apply {
            // Gradient: pink → lila.
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xFFE91E63.toInt(), 0xFF9C27B0.toInt())
            ).apply {
                cornerRadius = 80f
                // 2-pixel white border with low alpha (0x33).
                setStroke(2, 0x33FFFFFF)
            }
            // Standard-Elevation-Animation des Buttons abschalten.
            stateListAnimator = null
            text = "Naechste Folge ▶"
            setTextColor(Color.WHITE)
            textSize = 14f
            isAllCaps = false
            setPadding(56, 24, 56, 24)
            elevation = 12f
            // Starts hidden; only checkNextEpisodeButtonVisibility shows it, once the remaining
            // time is inside the threshold.
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.BOTTOM
            ).apply {
                setMargins(0, 0, 64, 120)
            }
            // A tap skips immediately, whatever the auto-play setting is.
            setOnClickListener { startNextEpisode() }
        } else null
        nextEpisodeButton = nextBtn

        // FrameLayout draws later children on top, so the error overlay, added last, covers the
        // video, spinner, title and next button.
        val root = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            addView(playerView)
            addView(loadingView)
            addView(titleView)
            nextBtn?.let { addView(it) }
            addView(errorOverlay)
        }
        setContentView(root)

        val url = intent.getStringExtra(EXTRA_URL)
        // Without a URL the error shows and onCreate returns before the connection check, so no
        // player is ever built.
        if (url.isNullOrEmpty()) {
            showError("Keine Stream-URL angegeben.")
            return
        }
        streamUrl = url
        // Also kept in the field so the retry button can fall back to it.
        startAtMs = intent.getLongExtra(EXTRA_START_AT_MS, 0L)
        loadingView.visibility = View.VISIBLE

        // Vor dem Abspielen pruefen, ob das Verbindungslimit erreicht ist.
        // Falls ja: Warnung mit "Trotzdem starten"-Button anzeigen.
        lifecycleScope.launch {
            val app = applicationContext as CheckTvApp
            val repo = app.container.repository
            val info = repo.connectionStatus()
            // A null status is treated like "limit not reached" and playback starts directly.
            if (info?.limitReached == true) {
                showConnectionWarning(info) { safeInit(url, startAtMs) }
            } else {
                safeInit(url, startAtMs)
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back, so the user must pick
     * "start anyway" (runs onProceed) or "cancel" (finishes the activity). The spinner is hidden
     * while it is open.
     */
    private fun showConnectionWarning(info: ConnectionStatus, onProceed: () -> Unit) {
        loadingView.visibility = View.GONE
        val msg = "Du bist auf einem anderen Geraet bereits online (" +
            "${info.active} von ${info.max} Verbindungen genutzt).\n\n" +
            "Wenn Du hier startest, wird die andere Sitzung eventuell unterbrochen."
        AlertDialog.Builder(this)
            .setTitle("Verbindungs-Limit erreicht")
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("Trotzdem starten") { _, _ -> onProceed() }
            .setNegativeButton("Abbrechen") { _, _ -> finish() }
            .show()
    }

    /**
     * Set in onCreate; safeInit and initializePlayer shadow it with their own parameter.
     */
    private var startAtMs: Long = 0

    /**
     * Catches anything thrown while building and preparing the player and shows it in the overlay.
     * Errors during playback arrive later through onPlayerError instead.
     */
    private fun safeInit(url: String, startAtMs: Long) {
        try {
            initializePlayer(url, startAtMs)
        } catch (t: Throwable) {
            showError(
                "Player-Init fehlgeschlagen.\n\n${t.javaClass.simpleName}: ${t.message}"
            )
        }
    }

    /** Maximaler Kompatibilitäts-Modus:
     *  - Extension-(Software-)Decoder werden bevorzugt.
     *  - Decoder-Fallback ist an.
     *  - Audio/Video-Constraints werden bei Bedarf überschritten.
     *  - Im Fehler-Overlay wird der genaue Fehlercode + Cause sichtbar.
     */
    private fun initializePlayer(url: String, startAtMs: Long) {
        // 30-second connect and read timeouts, and redirects between http and https are followed.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(30_000)
            .setReadTimeoutMs(30_000)
            .setKeepPostFor302Redirects(true)

        // DefaultMediaSourceFactory mit unserer HTTP-DataSource.
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(httpFactory)

        // ── Software-Decoder bevorzugen (Maximale Kompatibilität) ──
        val renderersFactory = try {
            // If constructing NextRenderersFactory throws, the catch below falls back to the
            // platform decoders only, with extension renderers switched off.
            NextRenderersFactory(this)
                .setExtensionRendererMode(
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                )
                .setEnableDecoderFallback(true)
        } catch (t: Throwable) {
            Log.e("CheckTV", "NextRenderersFactory failed, using default", t)
            DefaultRenderersFactory(this)
                .setExtensionRendererMode(
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
                )
                .setEnableDecoderFallback(true)
        }

        // ── Track-Selector: ALLE Constraints aufweichen ──
        val trackSelector = DefaultTrackSelector(this).apply {
            // Allowing constraints to be exceeded makes the selector still pick a track that is
            // beyond the device's reported capabilities, instead of selecting none.
            setParameters(
                buildUponParameters()
                    .setExceedAudioConstraintsIfNecessary(true)
                    .setExceedVideoConstraintsIfNecessary(true)
                    .setTunnelingEnabled(false)
            )
        }

        // ── Größerer Puffer ──
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /*minBufferMs*/            30_000,
                /*maxBufferMs*/            60_000,
                /*bufferForPlaybackMs*/    1_500,
                /*bufferForPlaybackAfterRebufferMs*/ 3_000,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val p = ExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()
        // Stored before the listener is attached so onPause, releasePlayer and the poll can reach
        // it.
        player = p
        playerView.player = p

        // Playback-Speed anwenden (nur für VOD; Live bleibt bei x1.0).
        val isLiveStream = intent.getBooleanExtra(EXTRA_IS_LIVE, false)
        // Live always plays at 1.0. VOD takes the first value of the playbackSpeed flow, blocking
        // this thread until the flow emits.
        val speed: Float = if (isLiveStream) {
            1.0f
        } else {
            runBlocking {
                (applicationContext as CheckTvApp)
                    .container.settings.playbackSpeed.first()
            }
        }
        p.playbackParameters = PlaybackParameters(speed)
        // MimeType manuell setzen, falls die URL-Endung einen Hinweis gibt.
        val builder = MediaItem.Builder().setUri(url)
        // Sets a MIME hint only for a recognised extension; otherwise ExoPlayer infers the format
        // itself.
        inferMimeType(url)?.let { builder.setMimeType(it) }
        p.setMediaItem(builder.build())
        p.prepare()
        // The seek happens only for a positive start position; 0 plays from the beginning.
        if (startAtMs > 0) p.seekTo(startAtMs)
        p.playWhenReady = true

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // Buffering shows the spinner; READY hides both the spinner and any earlier
                    // error overlay.
                    Player.STATE_BUFFERING -> loadingView.visibility = View.VISIBLE
                    Player.STATE_READY -> {
                        loadingView.visibility = View.GONE
                        errorOverlay.visibility = View.GONE
                        // Dauer cachen, damit sie auch nach dem Release
                        // des Players noch bekannt ist.
                        val d = p.duration
                        // Live or not-yet-known durations are reported as a negative sentinel, so
                        // only positive values overwrite the cache.
                        if (d > 0) durationMs = d
                        // Ab jetzt pollen wir alle 1s, ob der "Naechste Folge"-Button
                        // eingeblendet werden soll (150s-vor-Ende-Schwelle).
                        mainHandler.removeCallbacks(positionPollRunnable)
                        mainHandler.post(positionPollRunnable)
                    }
                    Player.STATE_ENDED -> {
                        // Makes recordWatchHistory mark the item completed regardless of the
                        // cached position.
                        ended = true
                        if (shouldAutoPlayNext()) startNextEpisode() else finish()
                    }
                    else -> {}
                }
            }

            // The failed player is left in place; retry releases it before building a new one.
            override fun onPlayerError(error: PlaybackException) {
                loadingView.visibility = View.GONE
                showError(formatError(error))
            }
        })
    }

    /** Liefert true, wenn Auto-Play aktiv ist UND wir eine Next-URL haben. */
    private fun shouldAutoPlayNext(): Boolean {
        // False when the next-URL extra is missing or empty; otherwise it blocks for the first
        // autoPlayNext setting value.
        val nextUrl = intent.getStringExtra(EXTRA_NEXT_URL) ?: return false
        if (nextUrl.isEmpty()) return false
        return runBlocking {
            (applicationContext as CheckTvApp)
                .container.settings.autoPlayNext.first()
        }
    }

    /** Startet die naechste Episode in einer neuen PlayerActivity ab 0:00
     *  und schliesst die aktuelle. */
    private fun startNextEpisode() {
        val nextUrl = intent.getStringExtra(EXTRA_NEXT_URL) ?: return
        val nextTitle = intent.getStringExtra(EXTRA_NEXT_TITLE) ?: ""
        // Non-positive ids become null here and are written back as -1 below.
        val nextItemId = intent.getLongExtra(EXTRA_NEXT_ITEM_ID, -1L).takeIf { it > 0 }
        val seriesId = intent.getLongExtra(EXTRA_SERIES_ID, -1L).takeIf { it > 0 }
        // Erst den Watch-Eintrag der aktuellen Folge speichern.
        ended = true
        recordWatchHistory()
        // Dann neue Activity starten und aktuelle schliessen.
        releasePlayer()
        // The new intent carries no next-* extras, so the following activity shows no next button
        // and simply finishes at its end.
        startActivity(Intent(this, PlayerActivity::class.java).apply {
            putExtra(EXTRA_URL, nextUrl)
            putExtra(EXTRA_TITLE, nextTitle)
            putExtra(EXTRA_IS_LIVE, false)
            putExtra(EXTRA_WATCH_TYPE, "EPISODE")
            putExtra(EXTRA_ITEM_ID, nextItemId ?: -1L)
            putExtra(EXTRA_SERIES_ID, seriesId ?: -1L)
            putExtra(EXTRA_START_AT_MS, 0L)
        })
        finish()
    }

    /** Prueft (jede Sekunde aufgerufen), ob der "Naechste Folge"-Button eingeblendet werden soll. */
    private fun checkNextEpisodeButtonVisibility() {
        // Returns early when there is no button, no player, or no positive duration, such as for
        // live streams.
        val btn = nextEpisodeButton ?: return
        val p = player ?: return
        val pos = p.currentPosition
        val dur = p.duration
        if (dur <= 0) return
        val remaining = dur - pos
        // Example: duration 3000000 and position 2880000 give 120000 remaining, inside 0..150000,
        // so the button shows "in 120s"; at position 2800000, 200000 remains and it is hidden; a
        // negative remainder also hides it.
        if (remaining in 0..NEXT_BUTTON_THRESHOLD_MS) {
            // Visibility is compared before it is set, so the once-per-second poll only changes it
            // when the state actually flips.
            if (btn.visibility != View.VISIBLE) btn.visibility = View.VISIBLE
            // Live-Countdown ins Label (siehst dass es loslaeuft).
            val sec = (remaining / 1000).coerceAtLeast(0)
            btn.text = "Naechste Folge in ${sec}s ▶"
        } else {
            if (btn.visibility == View.VISIBLE) btn.visibility = View.GONE
        }
    }

    /**
     * Shows the overlay and hides the spinner; it does not stop or release the player.
     */
    private fun showError(message: String) {
        errorText.text = message
        errorOverlay.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
    }

    /**
     * Builds the overlay text from the message, the error code name, the cause class in
     * parentheses if there is one, and a German hint for network, parsing or decoder errors.
     * Example ending: "Fehler: ERROR_CODE_IO_BAD_HTTP_STATUS (SomeCause)" followed by the network
     * hint.
     */
    private fun formatError(error: PlaybackException): String {
        val code = error.errorCodeName
        val causeName = error.cause?.javaClass?.simpleName
        val msg = error.message ?: error.localizedMessage ?: "Unbekannter Fehler"

        val extra = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
                "\n\nServer nicht erreichbar oder Datei nicht gefunden. " +
                "Pruefe ob der Stream noch aktiv ist."
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ->
                "\n\nDer Container/Stream ist kaputt oder im falschen Format."
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED ->
                "\n\nCodec-Problem — der Stream nutzt ein Format das Dein Geraet nicht decodieren kann."
            else -> ""
        }
        // An error without a cause adds no parentheses; codes outside the three groups add no
        // hint.
        return "Wiedergabe fehlgeschlagen\n\n$msg\n\nFehler: $code${causeName?.let { " ($it)" } ?: ""}$extra"
    }

    private fun hideSystemUi() {
        // Uses the player view once it exists, otherwise the decor view.
        val target = if (::playerView.isInitialized) playerView else window.decorView
        val controller = WindowInsetsControllerCompat(window, target)
        // Swiping shows the bars only temporarily; the deprecated flags below set the same
        // immersive mode through the legacy flag API.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        )
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture needs API 26 and is entered only while media is actually playing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val p = player ?: return
            if (!p.isPlaying) return
            try {
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                val rect = Rect()
                // Gives the system the player view's on-screen bounds so the shrink animation
                // starts from the video; the ratio is fixed at 16:9.
                playerView.getGlobalVisibleRect(rect)
                params.setSourceRectHint(rect)
                enterPictureInPictureMode(params.build())
            } catch (_: Throwable) {
                // PiP nicht verfuegbar — ignorieren.
            }
        }
    }

    /**
     * Controls are hidden inside the small window and restored when it is expanded.
     */
    override fun onPictureInPictureModeChanged(isInPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPip, newConfig)
        // Im PiP-Modus keine Steuerelemente.
        playerView.useController = !isInPip
    }

    override fun onPause() {
        super.onPause()
        player?.let { p ->
            // Im PiP-Modus NICHT pausieren — der Stream soll als Mini-Player
            // weiterlaufen, deswegen lassen wir playWhenReady unangetastet.
            lastPositionMs = p.currentPosition
            // Caches position and duration so watch history survives the later release.
            val d = p.duration
            if (d > 0) durationMs = d
            if (!isInPictureInPictureMode) {
                p.playWhenReady = false
            }
        }
    }

    /**
     * Sets playWhenReady on every return to the foreground, even if the user had paused before
     * leaving.
     */
    override fun onResume() {
        super.onResume()
        player?.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        // Also reached when the picture-in-picture window is closed: nothing plays on unseen.
        player?.playWhenReady = false
    }

    override fun onDestroy() {
        // Stops the poll first, then releases the player (caching the final position), then
        // records history from those cached values.
        mainHandler.removeCallbacks(positionPollRunnable)
        releasePlayer()
        recordWatchHistory()
        super.onDestroy()
    }

    /**
     * With no player it only clears references; the isInitialized check covers playerView never
     * having been assigned.
     */
    private fun releasePlayer() {
        player?.let { p ->
            // Endposition + Dauer cachen, BEVOR der Player freigegeben wird.
            lastPositionMs = p.currentPosition
            val d = p.duration
            if (d > 0) durationMs = d
            p.release()
        }
        player = null
        if (::playerView.isInitialized) {
            playerView.player = null
        }
    }

    /**
     * Watch-Verlauf speichern. Position und Dauer werden vor dem Release
     * gecacht. Wenn die letzte Position >90% der Dauer ist oder der Player den
     * ENDED-Status erreicht hat, markieren wir als "completed".
     *
     * Niemals throwen — die Player-Activity soll dabei nicht crashen.
     */
    private fun recordWatchHistory() {
        // Records nothing when the watch type extra is missing, the item id is not positive, or
        // the name is not a WatchType constant.
        val isLive = intent.getBooleanExtra(EXTRA_IS_LIVE, false)
        val watchType = intent.getStringExtra(EXTRA_WATCH_TYPE) ?: return
        val itemId = intent.getLongExtra(EXTRA_ITEM_ID, -1L).takeIf { it > 0 } ?: return
        val seriesId = intent.getLongExtra(EXTRA_SERIES_ID, -1L).takeIf { it > 0 }

        // VOD: Position + Dauer in Sekunden mitschicken. Live-Streams haben
        // keine Dauer — dort senden wir position=0, duration=0 und
        // completed=true (Live gilt immer als "abgespielt").
        val durationSec = if (isLive) 0 else (durationMs / 1000).toInt()
        val positionSec = if (isLive) 0 else (lastPositionMs / 1000).toInt()
        // Example: 2700 s duration and 2500 s position give about 0.926, above 0.90, so completed;
        // at 2400 s the ratio is about 0.889 and it is not.
        val completed = isLive ||
            ended ||
            (durationSec > 0 && (positionSec.toDouble() / durationSec) > 0.90)

        // valueOf throws on unknown names; runCatching turns that into null, which ends the
        // method.
        val type = runCatching { WatchType.valueOf(watchType) }.getOrNull() ?: return
        val app = applicationContext as CheckTvApp

        // GlobalScope is not cancelled with the activity, so the write can still run when this is
        // called from onDestroy; any exception from recordWatch is caught by runCatching.
        GlobalScope.launch {
            val repo = app.container.repository
            runCatching {
                repo.recordWatch(WatchEntry(
                    type, itemId, seriesId,
                    progressSec = positionSec,
                    durationSec = durationSec,
                    completed = completed,
                ))
            }
        }
    }

    /** Erkennt den MIME-Typ aus der Dateiendung (ohne Query-String). */
    private fun inferMimeType(url: String): String? {
        val lower = url.lowercase().substringBefore('?')
        return when {
            lower.endsWith(".m3u8") -> "application/x-mpegURL"
            lower.endsWith(".mpd") -> "application/dash+xml"
            lower.endsWith(".mkv") -> "application/x-matroska"
            lower.endsWith(".mp4") || lower.endsWith(".m4v") -> "video/mp4"
            lower.endsWith(".webm") -> "video/webm"
            lower.endsWith(".avi") -> "video/x-msvideo"
            else -> null
        }
    }

    /**
     * Main-looper handler, so the poll touches views on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var nextEpisodeButton: Button? = null
    /**
     * Set on STATE_ENDED or when the next episode starts, and feeds completed in
     * recordWatchHistory.
     */
    private var ended: Boolean = false

    /** Titel-Overlay, im onCreate mit dem Intent-Titel befüllt
     *  (standardmaessig ausgeblendet). */
    private lateinit var titleView: TextView

    /** Periodisch aufgerufen, damit der "Naechste Folge"-Button rechtzeitig
     *  eingeblendet wird. */
    private val positionPollRunnable = object : Runnable {
        // Reposts itself every second until onDestroy removes it; pausing does not stop the loop.
        override fun run() {
            checkNextEpisodeButtonVisibility()
            mainHandler.postDelayed(this, 1_000)
        }
    }

    /**
     * Milliseconds cached from the player; both stay 0 until first cached, which makes durationSec
     * 0 and completed false unless live or ended.
     */
    private var lastPositionMs: Long = 0
    private var durationMs: Long = 0

    companion object {
        /**
         * Sent as the User-Agent header on every stream request.
         */
        private const val USER_AGENT =
            "CheckTV/1.0 (Android) ExoPlayer/Media3"
        /**
         * Intent extra keys; start and the next-episode intent write them, and the getters in this
         * class read them.
         */
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_IS_LIVE = "isLive"
        // Continue-Watching: Fortschritt zurückmelden
        private const val EXTRA_WATCH_TYPE = "watchType"
        private const val EXTRA_ITEM_ID = "itemId"
        private const val EXTRA_SERIES_ID = "seriesId"
        private const val EXTRA_START_AT_MS = "startAtMs"
        // Auto-Play naechste Episode.
        private const val EXTRA_NEXT_URL = "nextUrl"
        private const val EXTRA_NEXT_TITLE = "nextTitle"
        private const val EXTRA_NEXT_ITEM_ID = "nextItemId"
        /** Wenn hoechstens 150s vor Ende noch uebrig sind, wird der "Naechste
         *  Folge"-Button eingeblendet. */
        private const val NEXT_BUTTON_THRESHOLD_MS = 150_000L

        /**
         * A null watchType becomes a null string extra, which makes recordWatchHistory skip
         * recording; null ids become -1. The next-* extras are added only when non-null, so their
         * absence means there is no next episode.
         */
        fun start(
            context: Context,
            url: String,
            title: String,
            isLive: Boolean,
            watchType: WatchType? = null,
            itemId: Long? = null,
            seriesId: Long? = null,
            startAtMs: Long = 0L,
            nextUrl: String? = null,
            nextTitle: String? = null,
            nextItemId: Long? = null,
        ) {
            context.startActivity(Intent(context, PlayerActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_IS_LIVE, isLive)
                putExtra(EXTRA_WATCH_TYPE, watchType?.name)
                putExtra(EXTRA_ITEM_ID, itemId ?: -1L)
                putExtra(EXTRA_SERIES_ID, seriesId ?: -1L)
                putExtra(EXTRA_START_AT_MS, startAtMs)
                if (nextUrl != null) putExtra(EXTRA_NEXT_URL, nextUrl)
                if (nextTitle != null) putExtra(EXTRA_NEXT_TITLE, nextTitle)
                if (nextItemId != null) putExtra(EXTRA_NEXT_ITEM_ID, nextItemId)
            })
        }
    }
}
