/*
 * Runs a full-screen Media3 ExoPlayer screen for one stream URL passed in the launching intent,
 * with optional EPG listings and a channel list for D-pad zapping. onCreate builds the views, the
 * player and the listeners, restores the saved aspect ratio and shows the EPG panel, then parses
 * the channel list and starts playback. A main-looper handler drives two shared timers: one hides
 * the controls after inactivity and one refreshes the progress row while playing. The settings
 * panel's visibility decides whether taps, back, Enter and the auto-hide act on the panel or on
 * the controls. finish packs the position, duration and a result type into the result intent.
 */
package com.velrovel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder
import org.json.JSONArray

/**
 * The opt-in covers Media3 members marked unstable that this class uses, such as the audio sink
 * builder and the renderer factory override.
 */
@UnstableApi
class ExoPlayerActivity : Activity() {

    // ─── Views ────────────────────────────────────────────────────────────────
    private lateinit var playerView:          PlayerView
    private lateinit var controlsOverlay:     View
    /**
     * Code checks for VISIBLE or GONE, and closeSettings only sets GONE once its slide-out ends,
     * so during that 250 ms the panel still counts as open.
     */
    private lateinit var settingsPanel:       View
    private lateinit var tvTitle:             TextView
    private lateinit var tvStatus:            TextView
    private lateinit var tvCurrentTime:       TextView
    private lateinit var tvTotalTime:         TextView
    private lateinit var seekBar:             SeekBar
    private lateinit var btnPlayPause:        ImageButton
    private lateinit var btnRewind:           ImageButton
    private lateinit var btnForward:          ImageButton
    private lateinit var btnBack:             ImageButton
    private lateinit var btnSettings:         ImageButton
    private lateinit var btnSettingsClose:    ImageButton
    private lateinit var btnAspectRatio:      Button
    private lateinit var btnTrackSelection:   Button
    private lateinit var btnSyncMinus:        Button
    private lateinit var btnSyncPlus:         Button
    private lateinit var btnSyncReset:        Button
    private lateinit var tvAudioSyncVal:      TextView
    /**
     * Shown for 8 s when listings exist; its text is filled once, so it reflects the time the
     * activity started.
     */
    private lateinit var epgPanel:            LinearLayout
    private lateinit var tvEpgNowTitle:       TextView
    private lateinit var tvEpgNowTime:        TextView
    private lateinit var tvEpgNowDesc:        TextView
    private lateinit var tvEpgNextTitle:      TextView
    private lateinit var tvEpgNextTime:       TextView

    // ─── Core ─────────────────────────────────────────────────────────────────
    private lateinit var player: ExoPlayer
    /**
     * Holds only the aspect ratio index under the key "aspect_ratio_index".
     */
    private lateinit var prefs:  SharedPreferences

    // ─── Lógicas de aspecto, audio, tracking ──────────────────────────────────
    private var currentAspectRatioIndex = 0
    /**
     * Must exist before setupPlayer, which puts it into the audio sink; its property initializer
     * runs before onCreate, so it does.
     */
    val audioDelayProcessor = AudioDelayProcessor()
    /**
     * Last requested delay after clamping to -3000..3000 ms, mirrored in tvAudioSyncVal.
     */
    private var audioDelayMs: Long = 0L
    /**
     * True while the user drags the seek bar, so updateProgress does not overwrite the thumb
     * mid-drag.
     */
    private var isTrackingSeekBar = false
    /**
     * Allows one automatic retry after a player error; a second error ends the activity.
     */
    private var errorRetryCount   = 0
    /**
     * Sent back from finish; stays BACK unless playback ends (COMPLETED) or fails twice (ERROR).
     */
    private var resultType = RESULT_TYPE_BACK

    // EPG: lista de entradas actuales (si viene vacía el panel no se muestra)
    private var epgListings: List<Map<String, String>> = emptyList()

    // Zapping
    private var zapChannels: List<Map<String, String>> = emptyList()
    /**
     * Position of the playing channel in zapChannels; stays 0 if the stream URL matches no entry.
     */
    private var zapIndex: Int = 0

    // ─── Handler ──────────────────────────────────────────────────────────────
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by scheduleHide and cancelled while the seek bar is dragged or settings are open.
     */
    private val hideControlsRunnable       = Runnable { hideControls() }
    /**
     * Re-posts itself every second only while playing; onIsPlayingChanged starts and stops the
     * loop.
     */
    private val updateProgressRunnable     = object : Runnable {
        override fun run() {
            updateProgress()
            if (player.isPlaying) handler.postDelayed(this, 1000L)
        }
    }

    /**
     * Saved preferences store an index into this list, so reordering it changes what a saved value
     * means.
     */
    private val aspectRatios = listOf(
        Pair(AspectRatioFrameLayout.RESIZE_MODE_FIT,  "Ajustar (Fit)"),
        Pair(AspectRatioFrameLayout.RESIZE_MODE_FILL, "Rellenar (Fill)"),
        Pair(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, "Zoom"),
        Pair(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,  "Fijo (Ancho)"),
        Pair(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, "Fijo (Alto)")
    )

    companion object {
        const val EXTRA_STREAM_URL = "STREAM_URL"
        const val EXTRA_TITLE      = "TITLE"
        // Milliseconds; playUrl seeks only when the value is above 0.
        const val EXTRA_START_POSITION = "START_POSITION_MS"
        /** JSON array de programas EPG: [{title, description, start, end}] (epoch seconds) */
        const val EXTRA_EPG_JSON   = "EPG_JSON"
        /** JSON array de canales para zapping: [{name,url,epg}] */
        const val EXTRA_CHANNELS_JSON = "CHANNELS_JSON"
        // Result types returned under the "resultType" extra.
        const val RESULT_TYPE_BACK = "BACK"
        const val RESULT_TYPE_ERROR = "ERROR"
        const val RESULT_TYPE_COMPLETED = "COMPLETED"

        // Controls hide this long after the last scheduleHide call.
        const val CONTROLS_HIDE_TIMEOUT_MS = 5000L
    }

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Immersive sticky hides the navigation and status bars and lets a swipe show them only
        // briefly.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        // Prefs must be ready before restoreAspectRatio reads them.
        prefs = getSharedPreferences("stelar_player_prefs", Context.MODE_PRIVATE)
        setContentView(R.layout.activity_exo_player)
        // The layout must be set before initViews, and the views before setupPlayer, which
        // attaches the player to playerView.
        initViews()
        setupPlayer()
        setupListeners()
        restoreAspectRatio()
        // Runs before the URL check, so the EPG panel may flash even when the activity then
        // finishes.
        loadEpgFromIntent()

        val streamUrl     = intent.getStringExtra(EXTRA_STREAM_URL)
        val title         = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val startPosition = intent.getLongExtra(EXTRA_START_POSITION, 0L)

        // With no URL, the finish override still returns RESULT_OK with resultType BACK.
        if (streamUrl == null) { finish(); return }

        tvTitle.text = title

        // Poblar lista de zapping si viene en el intent
        val channelsJson = intent.getStringExtra(EXTRA_CHANNELS_JSON)
        // If the JSON fails to parse, zapChannels stays empty and up/down keys fall through to
        // normal focus handling.
        if (!channelsJson.isNullOrBlank()) {
            try {
                val arr = JSONArray(channelsJson)
                val list = mutableListOf<Map<String, String>>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(mapOf(
                        "url"  to obj.optString("url"),
                        "name" to obj.optString("name"),
                        "epg"  to obj.optString("epg")
                    ))
                    // The loop keeps going after a match, so if the URL appears twice the last
                    // index wins; org.json optString gives "" for missing keys.
                    if (obj.optString("url") == streamUrl) zapIndex = i
                }
                zapChannels = list
            } catch (e: Exception) {
                Log.w("ExoPlayerActivity", "Failed to parse channelsJson: ${e.message}")
            }
        }

        // showControls also starts the 5 s auto-hide timer.
        playUrl(streamUrl, startPosition)
        showControls()
    }

    // ─── Init ─────────────────────────────────────────────────────────────────

    private fun initViews() {
        playerView        = findViewById(R.id.player_view)
        controlsOverlay   = findViewById(R.id.controls_overlay)
        settingsPanel     = findViewById(R.id.layout_settings_panel)
        tvTitle           = findViewById(R.id.tv_title)
        tvStatus          = findViewById(R.id.tv_status)
        tvCurrentTime     = findViewById(R.id.tv_current_time)
        tvTotalTime       = findViewById(R.id.tv_total_time)
        seekBar           = findViewById(R.id.seek_bar)
        btnPlayPause      = findViewById(R.id.btn_play_pause)
        btnRewind         = findViewById(R.id.btn_rewind)
        btnForward        = findViewById(R.id.btn_forward)
        btnBack           = findViewById(R.id.btn_back)
        btnSettings       = findViewById(R.id.btn_settings)
        btnSettingsClose  = findViewById(R.id.btn_settings_close)
        btnAspectRatio    = findViewById(R.id.btn_aspect_ratio)
        btnTrackSelection = findViewById(R.id.btn_track_selection)
        btnSyncMinus      = findViewById(R.id.btn_sync_minus)
        btnSyncPlus       = findViewById(R.id.btn_sync_plus)
        btnSyncReset      = findViewById(R.id.btn_sync_reset)
        tvAudioSyncVal    = findViewById(R.id.tv_audio_sync_val)
        epgPanel          = findViewById(R.id.layout_epg_panel)
        tvEpgNowTitle     = findViewById(R.id.tv_epg_now_title)
        tvEpgNowTime      = findViewById(R.id.tv_epg_now_time)
        tvEpgNowDesc      = findViewById(R.id.tv_epg_now_desc)
        tvEpgNextTitle    = findViewById(R.id.tv_epg_next_title)
        tvEpgNextTime     = findViewById(R.id.tv_epg_next_time)
    }

    /** Lee EXTRA_EPG_JSON del intent y muestra el panel EPG si hay data */
    private fun loadEpgFromIntent() {
        // With no extra, epgListings stays empty and the panel keeps its layout visibility.
        val json = intent.getStringExtra(EXTRA_EPG_JSON) ?: return
        try {
            val arr  = JSONArray(json)
            val list = mutableListOf<Map<String, String>>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Missing times default to "0", which renderEpgPanel never treats as the current
                // program.
                list.add(mapOf(
                    "start"       to obj.optString("start", "0"),
                    "end"         to obj.optString("end",   "0"),
                    "title"       to obj.optString("title", ""),
                    "description" to obj.optString("description", "")
                ))
            }
            epgListings = list
            if (list.isNotEmpty()) {
                renderEpgPanel()
                // Mostrar EPG panel brevemente al inicio, se oculta a los 8 s
                epgPanel.visibility = View.VISIBLE
                // This hide is posted without a stored Runnable, so toggling controls does not
                // cancel it.
                handler.postDelayed({ epgPanel.visibility = View.GONE }, 8000L)
            }
        } catch (e: Exception) {
            Log.w("ExoPlayerActivity", "Failed to parse EPG JSON: ${e.message}")
        }
    }

    private fun renderEpgPanel() {
        val nowSec = System.currentTimeMillis() / 1000
        // Current program: start between 1 and now and end after now. Example: now 1000, entry
        // 900–1200 matches; an entry with start "0" never matches.
        val now  = epgListings.firstOrNull { (it["start"]!!.toLongOrNull() ?: 0L) in 1..nowSec && nowSec < (it["end"]!!.toLongOrNull() ?: 0L) }
        // Takes the first entry in list order that starts after now, not the earliest start, so
        // the listing order matters.
        val next = epgListings.firstOrNull { (it["start"]!!.toLongOrNull() ?: 0L) > nowSec }

        if (now != null) {
            // The !! cannot throw for maps built by loadEpgFromIntent, since each has all four
            // keys.
            tvEpgNowTitle.text = now["title"]!!
            tvEpgNowTime.text  = "${formatEpgTime(now["start"])} – ${formatEpgTime(now["end"])}"
            tvEpgNowDesc.text  = now["description"]!!
        } else {
            tvEpgNowTitle.text = "Sin información"
            tvEpgNowTime.text  = ""
            tvEpgNowDesc.text  = ""
        }

        if (next != null) {
            tvEpgNextTitle.text = "⏭ ${next["title"]}"
            tvEpgNextTime.text  = "${formatEpgTime(next["start"])} – ${formatEpgTime(next["end"])}"
        } else {
            tvEpgNextTitle.text = ""
            tvEpgNextTime.text  = ""
        }
    }

    /**
     * Converts epoch seconds to HH:mm in the device's default time zone; null or non-numeric input
     * gives "".
     */
    private fun formatEpgTime(unixSec: String?): String {
        val sec = unixSec?.toLongOrNull() ?: return ""
        return java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(sec * 1000))
    }

    private fun restoreAspectRatio() {
        // Clamps a stale stored value, e.g. 7 becomes 4 and -1 becomes 0, with the current five
        // modes.
        val idx = prefs.getInt("aspect_ratio_index", 0).coerceIn(0, aspectRatios.size - 1)
        currentAspectRatioIndex = idx
        val (mode, name) = aspectRatios[idx]
        playerView.resizeMode = mode
        btnAspectRatio.text = "Aspect Ratio: $name"
    }

    private fun saveAspectRatio() {
        prefs.edit().putInt("aspect_ratio_index", currentAspectRatioIndex).apply()
    }

    private fun setupPlayer() {
        // Min and max buffer are both 50 s; playback starts after 2.5 s buffered, or 5 s after a
        // rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(50_000, 50_000, 2_500, 5_000)
            .build()

        // Sets a custom User-Agent, follows HTTP↔HTTPS redirects and waits up to 30 s to connect
        // or read.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("IPTVSmartersPro")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(30_000)
            .setReadTimeoutMs(30_000)

        // DefaultDataSource sends network URIs to httpFactory and handles local file, asset and
        // content URIs itself.
        val dataSourceFactory = DefaultDataSource.Factory(this, httpFactory)

        // Prefers extension decoders when present, and builds the audio sink with
        // audioDelayProcessor as its only processor, keeping the float-output and playback-params
        // flags the player passes in.
        val renderersFactory = object : DefaultRenderersFactory(this@ExoPlayerActivity) {
            init { setExtensionRendererMode(EXTENSION_RENDERER_MODE_PREFER) }
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean
            ): AudioSink = DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setAudioProcessors(arrayOf(audioDelayProcessor))
                .build()
        }

        val trackSelector = DefaultTrackSelector(this)
        player = ExoPlayer.Builder(this, renderersFactory)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setTrackSelector(trackSelector)
            .build()

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // IDLE follows onPlayerError, whose message stays until the retry loads.
                    Player.STATE_IDLE      -> if (player.playerError == null) tvStatus.text = ""
                    Player.STATE_BUFFERING -> tvStatus.text = "⏳ Cargando..."
                    // Clears the status text, refreshes the progress row once and shows the
                    // controls unless settings are open.
                    Player.STATE_READY     -> {
                        tvStatus.text = ""
                        updateProgress()
                        showControlsBriefly()
                    }
                    // Playback reaching the end closes the screen with a COMPLETED result.
                    Player.STATE_ENDED -> {
                        resultType = RESULT_TYPE_COMPLETED
                        finish()
                    }
                    else -> {}
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                btnPlayPause.setImageResource(
                    if (isPlaying) R.drawable.ic_player_pause else R.drawable.ic_player_play
                )
                // post, not postDelayed, so the first refresh happens right away.
                if (isPlaying) handler.post(updateProgressRunnable)
                else handler.removeCallbacks(updateProgressRunnable)
            }

            // First error: show the message, then after 1.5 s reload the current item's URI from
            // position 0. Any later error marks ERROR and closes after 2 s. With no current item,
            // the retry does nothing.
            override fun onPlayerError(error: PlaybackException) {
                tvStatus.text = "❌ Error: ${error.localizedMessage ?: "No se pudo reproducir"}"
                showControls()
                // Retry una sola vez
                if (errorRetryCount < 1) {
                    errorRetryCount++
                    handler.postDelayed({
                        val url = player.currentMediaItem?.localConfiguration?.uri?.toString() ?: return@postDelayed
                        playUrl(url)
                    }, 1500L)
                } else {
                    resultType = RESULT_TYPE_ERROR
                    handler.postDelayed({
                        finish()
                    }, 2000L)
                }
            }
        })

        playerView.player = player
    }

    // ─── Listeners ────────────────────────────────────────────────────────────

    private fun setupListeners() {
        // Leaves with resultType BACK unless an earlier state set another type.
        btnBack.setOnClickListener { finish() }

        btnPlayPause.setOnClickListener {
            if (player.isPlaying) player.pause() else player.play()
            showControlsBriefly()
        }

        btnRewind.setOnClickListener {
            // Jumps 10 s; the D-pad jumps 15 s instead.
            player.seekTo(player.currentPosition - 10_000)
            showControlsBriefly()
        }

        btnForward.setOnClickListener {
            player.seekTo(player.currentPosition + 10_000)
            showControlsBriefly()
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // During a drag only the time label follows the thumb; the seek happens on
                // release.
                if (fromUser) tvCurrentTime.text = formatTime(progress.toLong())
            }
            override fun onStartTrackingTouch(bar: SeekBar) {
                isTrackingSeekBar = true
                // Stops the auto-hide so the controls stay up while dragging; onStopTrackingTouch
                // restarts it.
                handler.removeCallbacks(hideControlsRunnable)
            }
            override fun onStopTrackingTouch(bar: SeekBar) {
                isTrackingSeekBar = false
                player.seekTo(bar.progress.toLong())
                showControlsBriefly()
            }
        })

        // Touch en controls_overlay o en playerView cierra ajustes o alterna la visibilidad de los controles
        controlsOverlay.setOnClickListener {
            // A tap closes the settings panel if it is open, otherwise shows or hides the
            // controls.
            if (settingsPanel.visibility == View.VISIBLE) closeSettings() else toggleControls()
        }
        playerView.setOnClickListener {
            if (settingsPanel.visibility == View.VISIBLE) closeSettings() else toggleControls()
        }

        // Abrir/cerrar panel de configuración
        btnSettings.setOnClickListener { openSettings() }
        btnSettingsClose.setOnClickListener { closeSettings() }

        btnAspectRatio.setOnClickListener {
            // Cycles through the modes and wraps, e.g. index 4 → (4+1)%5 = 0, then saves the
            // choice.
            currentAspectRatioIndex = (currentAspectRatioIndex + 1) % aspectRatios.size
            val (mode, name) = aspectRatios[currentAspectRatioIndex]
            playerView.resizeMode = mode
            btnAspectRatio.text = "Aspect Ratio: $name"
            saveAspectRatio()
        }

        btnTrackSelection.setOnClickListener {
            val current = player.currentTracks
            // The dialog opens on audio if present, else text, else video; video counts only when
            // a group offers more than one track.
            val hasAudio   = current.groups.any { it.type == C.TRACK_TYPE_AUDIO }
            val hasText    = current.groups.any { it.type == C.TRACK_TYPE_TEXT }
            val hasVideo   = current.groups.any { it.type == C.TRACK_TYPE_VIDEO && it.length > 1 }
            // With nothing to pick, the toast says whether the stream is still loading or simply
            // has no extra tracks.
            if (!hasAudio && !hasText && !hasVideo) {
                Toast.makeText(this,
                    if (player.playbackState != Player.STATE_READY)
                        "Espera a que el video cargue para cambiar pistas."
                    else "Este stream no tiene pistas adicionales.",
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val show = if (hasAudio) C.TRACK_TYPE_AUDIO else if (hasText) C.TRACK_TYPE_TEXT else C.TRACK_TYPE_VIDEO
            try {
                TrackSelectionDialogBuilder(this, "Audio / Subtítulos / Calidad", player, show)
                    .setShowDisableOption(true)
                    .build()
                    .show()
            } catch (e: Exception) {
                Log.w("ExoPlayerActivity", "TrackSelectionDialog failed: ${e.message}")
            }
        }

        // Steps of 100 ms; setAudioDelay clamps the sum.
        btnSyncMinus.setOnClickListener { setAudioDelay(audioDelayMs - 100) }
        btnSyncPlus.setOnClickListener  { setAudioDelay(audioDelayMs + 100) }
        btnSyncReset.setOnClickListener { setAudioDelay(0L) }
    }

    // ─── Progress ─────────────────────────────────────────────────────────────

    private fun updateProgress() {
        if (isTrackingSeekBar) return
        // An unknown duration (C.TIME_UNSET, a negative value) becomes 0 here, and that 0 is what
        // marks the stream as live below.
        val duration = player.duration.coerceAtLeast(0)
        val position = player.currentPosition.coerceAtLeast(0)
        // The seek bar works in milliseconds as an Int.
        seekBar.max = duration.toInt()
        seekBar.progress = position.toInt()
        tvCurrentTime.text = formatTime(position)
        tvTotalTime.text   = formatTime(duration)
        // Live streams hide the time row and seek buttons but keep their layout space.
        val isLive = duration == C.TIME_UNSET || duration == 0L
        // En directo: ocultar seekbar y botones rew/fwd
        seekBar.visibility     = if (isLive) View.INVISIBLE else View.VISIBLE
        tvCurrentTime.visibility = if (isLive) View.INVISIBLE else View.VISIBLE
        tvTotalTime.visibility   = if (isLive) View.INVISIBLE else View.VISIBLE
        btnRewind.visibility   = if (isLive) View.INVISIBLE else View.VISIBLE
        btnForward.visibility  = if (isLive) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Example: 3,725,000 ms → s = 3725 → "1:02:05"; 65,000 ms → "01:05".
     */
    private fun formatTime(ms: Long): String {
        if (ms < 0) return "00:00"
        val s   = ms / 1000
        val sec = s % 60
        val min = (s / 60) % 60
        val hr  = s / 3600
        return if (hr > 0) "%d:%02d:%02d".format(hr, min, sec)
        else               "%02d:%02d".format(min, sec)
    }

    // ─── Audio sync ───────────────────────────────────────────────────────────

    private fun setAudioDelay(ms: Long) {
        // Example: 2950 + 100 = 3050 clamps to 3000; the label shows "+3000 ms", negatives keep
        // their own minus, and zero shows "0 ms".
        audioDelayMs = ms.coerceIn(-3000L, 3000L)
        audioDelayProcessor.setDelayMs(audioDelayMs)
        val sign = if (audioDelayMs > 0) "+" else ""
        tvAudioSyncVal.text = "${sign}${audioDelayMs} ms"
    }

    // ─── Playback helpers ─────────────────────────────────────────────────────

    private fun playUrl(url: String, startMs: Long = 0) {
        // Replaces whatever item was loaded, prepares it and plays as soon as ready.
        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        player.setMediaItem(mediaItem)
        player.prepare()
        if (startMs > 0) player.seekTo(startMs)
        player.playWhenReady = true
    }

    // ─── Control visibility ───────────────────────────────────────────────────

    private fun showControls() {
        controlsOverlay.visibility = View.VISIBLE
        // hideControls fades alpha to 0, so without this reset the overlay would come back fully
        // transparent.
        controlsOverlay.alpha = 1f
        scheduleHide()
    }

    /** Muestra controles solo si el panel de ajustes está oculto */
    private fun showControlsBriefly() {
        // Tests for GONE, so it does nothing while the panel is still sliding out.
        if (settingsPanel.visibility == View.GONE) showControls()
    }

    private fun hideControls() {
        // While settings are open, hiding is skipped; closeSettings schedules a new hide
        // afterwards.
        if (settingsPanel.visibility == View.VISIBLE) return
        // Fades out over 300 ms, then sets GONE so the overlay no longer takes taps or focus.
        controlsOverlay.animate().alpha(0f).setDuration(300).withEndAction {
            controlsOverlay.visibility = View.GONE
        }
    }

    private fun toggleControls() {
        if (controlsOverlay.visibility == View.VISIBLE) {
            // Cancels the pending hide so it cannot fire again after this manual hide.
            handler.removeCallbacks(hideControlsRunnable)
            hideControls()
        } else {
            showControls()
        }
    }

    private fun scheduleHide() {
        // Removing first keeps one pending hide; each call restarts the full 5 s wait.
        handler.removeCallbacks(hideControlsRunnable)
        handler.postDelayed(hideControlsRunnable, CONTROLS_HIDE_TIMEOUT_MS)
    }

    // ─── Settings panel ───────────────────────────────────────────────────────

    private fun openSettings() {
        // Cancels the auto-hide so the controls stay up while the panel is open.
        handler.removeCallbacks(hideControlsRunnable)
        settingsPanel.visibility = View.VISIBLE
        // Starts 300 px off to the right and slides in; focus then moves to the track button for
        // remote users.
        settingsPanel.translationX = 300f
        settingsPanel.animate()
            .translationX(0f)
            .setDuration(250)
            .withEndAction { btnTrackSelection.requestFocus() }
            .start()
    }

    private fun closeSettings() {
        // Slides out over 250 ms; the visibility change, the focus move and the restarted hide
        // timer all wait for the animation to end.
        settingsPanel.animate()
            .translationX(300f)
            .setDuration(250)
            .withEndAction {
                settingsPanel.visibility = View.GONE
                btnSettings.requestFocus()
                scheduleHide()
            }
            .start()
    }

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    override fun onDestroy() {
        super.onDestroy()
        // Clears both stored runnables before releasing the player they call into.
        handler.removeCallbacks(updateProgressRunnable)
        handler.removeCallbacks(hideControlsRunnable)
        player.release()
    }

    /**
     * Pauses both the view and the player when the screen leaves the foreground.
     */
    override fun onPause()  { super.onPause();  playerView.onPause();  player.pause() }
    /**
     * Playback resumes on return whether or not it was playing before the pause.
     */
    override fun onResume() { super.onResume(); playerView.onResume(); if (!player.isPlaying) player.play() }

    override fun onBackPressed() {
        when {
            // Back first closes an open settings panel; only a second press leaves.
            settingsPanel.visibility == View.VISIBLE -> closeSettings()
            else                                      -> finish()
        }
    }

    // ─── Mando / Zapping ──────────────────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Handles key-down only; keys not handled here, and up/down with no channel list, go to
        // the default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (zapChannels.isNotEmpty()) { zapTo(zapIndex - 1); return true }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (zapChannels.isNotEmpty()) { zapTo(zapIndex + 1); return true }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    player.seekTo(player.currentPosition + 15_000); showControlsBriefly(); return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    player.seekTo(player.currentPosition - 15_000); showControlsBriefly(); return true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    if (player.isPlaying) player.pause() else player.play(); showControlsBriefly(); return true
                }
                // Enter shows the controls only when both the overlay and settings are hidden;
                // otherwise it reaches the focused view.
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    if (controlsOverlay.visibility != View.VISIBLE && settingsPanel.visibility != View.VISIBLE) {
                        showControlsBriefly(); return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun zapTo(index: Int) {
        if (zapChannels.isEmpty()) return
        // Wraps in both directions: with 5 channels, -1 → ((-1 % 5) + 5) % 5 = 4 and 5 → 0.
        val newIdx = ((index % zapChannels.size) + zapChannels.size) % zapChannels.size
        val ch = zapChannels[newIdx]
        // Parsed entries always carry "url", though it may be "", which is still passed to
        // playUrl.
        val url = ch["url"] ?: return
        zapIndex = newIdx
        tvTitle.text = ch["name"] ?: ""
        // Runs even when the panel is already hidden, and its end action restarts the hide timer.
        closeSettings()
        playUrl(url, 0L)
        // Set after playUrl, whose switch to BUFFERING would replace it at once.
        tvStatus.text = "⏳ Cambiando canal..."
        showControlsBriefly()
    }

    override fun finish() {
        val resultIntent = Intent()
        // Progress and duration are added only once the player exists; an unknown duration is sent
        // as 0.
        if (::player.isInitialized) {
            resultIntent.putExtra("progress", player.currentPosition)
            resultIntent.putExtra("duration", if (player.duration == C.TIME_UNSET) 0L else player.duration)
        }
        resultIntent.putExtra("resultType", resultType)
        // Always RESULT_OK; callers tell outcomes apart by the "resultType" extra.
        setResult(Activity.RESULT_OK, resultIntent)
        super.finish()
    }
}
