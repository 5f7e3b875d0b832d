/*
 * Exercises the real ExoPlayerActivity under Robolectric with media generated on the spot: PCM
 * WAV, bare MPEG audio frames and a Matroska stream with no set length. These come from temp files
 * or from a local HTTP server that can hold back part of the body until the release latch opens.
 * Each test starts the activity through start, advances the looper clock with run or waitUntil,
 * and checks the views, the ExoPlayer and the result intent. The latch, server, captured user
 * agent and list of started activities belong to each test instance, and stopPlayersAndServer
 * frees them all at the end.
 */
package com.velrovel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ExoPlayerActivityTest {

    /**
     * Opened by a test, or at teardown, to let serve send the held-back rest of the body. It opens
     * only once, so later requests get the whole body without waiting.
     */
    private val release = CountDownLatch(1)
    private var server: HttpServer? = null
    private var userAgent: String? = null
    /**
     * Every activity made by start, so teardown can release its player even when the test never
     * destroyed it.
     */
    private val started = mutableListOf<ExoPlayerActivity>()

    /** No player of this test goes on writing audio into the next one's. */
    @After fun stopPlayersAndServer() {
        started.forEach { it.player.release() }
        // Opening the latch frees any handler still blocked in serve; stop(0) then closes the
        // server without waiting for open exchanges.
        release.countDown()
        server?.stop(0)
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    /** 16-bit mono PCM at 8 kHz whose samples are never 0, so inserted silence is told apart. */
    private fun wav(seconds: Int): ByteArray {
        // Two bytes per sample at 8000 Hz is 16000 bytes a second. The header written next fills
        // the first 44 bytes, so the samples start at offset 44, which the tests cut off with
        // copyOfRange(44, …).
        val size = seconds * 16000
        val out = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(size)
        // Samples run from 1 to 1000 and repeat, never zero, so in the audio sync test the first
        // non-zero output byte marks where inserted silence ends.
        for (i in 0 until size / 2) out.putShort((1 + i % 1000).toShort())
        return out.array()
    }

    /** MPEG audio frames with no decoder here: the player runs them on Robolectric's clock. */
    private fun mp3(seconds: Int): ByteArray {
        val frame = ByteArray(417).also { it[0] = -1; it[1] = -5; it[2] = -112 }
        // Makes seconds × 44100 / 1152 copies of the same frame, and integer division drops any
        // part frame, so ten seconds give 382 frames.
        return ByteArrayOutputStream().apply { repeat(seconds * 44100 / 1152) { write(frame) } }.toByteArray()
    }

    /** Matroska with 16-bit mono PCM and no duration, as a live channel sends it. */
    private fun mkv(seconds: Int): ByteArray {
        // Writes an element as its ID with leading zero bytes removed, then an eight-byte size
        // whose first byte the or sets to 1, then the body. The size defaults to the body length.
        fun element(id: Int, body: ByteArray, size: Long = body.size.toLong()) =
            ByteBuffer.allocate(4).putInt(id).array().dropWhile { it == 0.toByte() }.toByteArray() +
                ByteBuffer.allocate(8).putLong(size or (1L shl 56)).array() + body
        fun uint(id: Int, value: Int) = element(id, byteArrayOf(value.toByte()))
        val audio = element(0xB5, ByteBuffer.allocate(4).putFloat(8000f).array()) + uint(0x9F, 1) + uint(0x6264, 16)
        val track = uint(0xD7, 1) + uint(0x83, 2) + element(0x86, "A_PCM/INT/LIT".toByteArray()) + element(0xE1, audio)
        // One second of the WAV's samples, without its header, goes into every cluster, and each
        // cluster is timed at second × 1000.
        val pcm = wav(1).copyOfRange(44, 16044)
        val clusters = (0 until seconds).map { second ->
            element(0x1F43B675, element(0xE7, ByteBuffer.allocate(4).putInt(second * 1000).array()) +
                element(0xA3, byteArrayOf(-127, 0, 0, -128) + pcm))
        }
        // The outer element's size is all ones after that first byte rather than its real length,
        // so the stream states no total length.
        return element(0x1A45DFA3, element(0x4282, "matroska".toByteArray())) + element(0x18538067,
            element(0x1549A966, ByteArray(0)) + element(0x1654AE6B, element(0xAE, track)) + clusters.reduce(ByteArray::plus),
            size = (1L shl 56) - 1)
    }

    private fun file(bytes: ByteArray, ext: String) =
        File.createTempFile("stream", ext).apply { deleteOnExit(); writeBytes(bytes) }.toURI().toString()

    /** Serves [body] on 127.0.0.1: the first [sentFirst] bytes at once, the rest once released. */
    private fun serve(body: ByteArray, sentFirst: Int): String {
        // Port 0 takes any free port, which is read back when the URL is built.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                userAgent = exchange.requestHeaders.getFirst("User-Agent")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.run { write(body, 0, sentFirst); flush() }
                // The handler thread blocks here. Until the latch opens, the player has only the
                // first sentFirst bytes, although the full Content-Length was already announced.
                release.await()
                exchange.responseBody.run { write(body, sentFirst, body.size - sentFirst); close() }
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}/stream"
    }

    private fun start(url: String?, vararg extras: Pair<String, Any>): ActivityController<ExoPlayerActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity::class.java)
        url?.let { intent.putExtra(ExoPlayerActivity.EXTRA_STREAM_URL, it) }
        for ((key, value) in extras) when (value) {
            is Long -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value.toString())
        }
        // setup() takes the activity through create, start and resume before the test's first
        // check.
        return Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).setup().also { started.add(it.get()) }
    }

    /** Lets [ms] of Robolectric's clock pass, giving the player's threads real time too. */
    private fun run(ms: Long) = repeat((ms / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(1)
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Makes up to 1000 tries of 10 ms real sleep plus 10 ms of looper clock, about ten seconds
        // of each, before failing.
        repeat(1000) { if (condition()) return; Thread.sleep(10); run(10) }
        throw AssertionError("condition not met")
    }

    private val Activity.player get() = findViewById<PlayerView>(R.id.player_view).player as ExoPlayer
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    private fun Activity.key(code: Int) =
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)).also { dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
    /**
     * Also asserts that the screen is closing with RESULT_OK. The tests expect this code even for
     * BACK and ERROR, so only resultType tells the outcome.
     */
    private fun Activity.result() = shadowOf(this).run {
        assertTrue(isFinishing)
        assertEquals(Activity.RESULT_OK, resultCode)
        resultIntent
    }
    private fun Activity.playing() = player.currentMediaItem!!.localConfiguration!!.uri.toString()
    /**
     * Gives the resource id the play/pause button's drawable was created from, which tells the
     * play icon from the pause icon.
     */
    private fun Activity.icon() = shadowOf(findViewById<ImageButton>(R.id.btn_play_pause).drawable).createdFromResId

    /** CHANNELS_JSON for [urls], named "Canal 0", "Canal 1", … */
    private fun channels(urls: List<String>) =
        urls.mapIndexed { i, url -> """{"name":"Canal $i","url":"$url","epg":""}""" }.joinToString(",", "[", "]")

    // ─── 1. Play a stream ─────────────────────────────────────────────────────

    @Test fun playsFromStartPositionAndFollowsThePositionEverySecond() {
        val activity = start(file(mp3(10), ".mp3"), ExoPlayerActivity.EXTRA_TITLE to "Canal 1",
            ExoPlayerActivity.EXTRA_START_POSITION to 4000L).get()
        assertEquals("Canal 1", activity.text(R.id.tv_title))
        assertTrue(activity.player.isPlaying)
        // Starting at 4 s and running 2 s gives 00:06. Ten seconds of frames show a total of
        // 00:09, so the duration falls just short of ten seconds.
        run(2000)
        assertEquals("00:06", activity.text(R.id.tv_current_time))
        assertEquals("00:09", activity.text(R.id.tv_total_time))
        // The seek bar's progress is in milliseconds.
        assertEquals(6, activity.findViewById<SeekBar>(R.id.seek_bar).progress / 1000)
        assertTrue(activity.visible(R.id.seek_bar) && activity.visible(R.id.btn_rewind))
    }

    @Test fun httpStreamShowsLoadingUntilReadyAndSendsTheUserAgent() {
        val activity = start(serve(wav(3), sentFirst = 44)).get()
        // Once the request has arrived, only the 44-byte header is out, so the player cannot be
        // ready and the status shows the loading text.
        waitUntil { userAgent != null }
        run(100)
        assertEquals("⏳ Cargando...", activity.text(R.id.tv_status))
        assertEquals("IPTVSmartersPro", userAgent)
        release.countDown()
        // Once the rest is sent, the three seconds of audio play to their end, and the status is
        // empty by then.
        waitUntil { activity.isFinishing }
        assertEquals("", activity.text(R.id.tv_status))
    }

    @Test fun liveStreamHidesSeekBarTimesAndSeekButtonsAndReportsNoDuration() {
        val live = mkv(10)
        // Only half the clusters are sent, and the waitUntil catches the player buffering after it
        // has already played some of them.
        val activity = start(serve(live, sentFirst = live.size / 2)).get()
        waitUntil { activity.player.playbackState == Player.STATE_BUFFERING && activity.player.currentPosition > 0 }
        run(100)
        for (id in listOf(R.id.seek_bar, R.id.tv_current_time, R.id.tv_total_time, R.id.btn_rewind, R.id.btn_forward)) {
            assertFalse(activity.visible(id))
        }
        activity.key(KeyEvent.KEYCODE_BACK)
        // A stream without a duration reports 0, not the -1 default.
        assertEquals(0L, activity.result().getLongExtra("duration", -1))
    }

    // ─── 2. No URL ────────────────────────────────────────────────────────────

    @Test fun withoutUrlClosesAtOnceWithBack() {
        val activity = start(null).get()
        assertEquals("BACK", activity.result().getStringExtra("resultType"))
    }

    // ─── 3. Result to the caller ──────────────────────────────────────────────

    @Test fun playedToItsEndReportsCompletedWithProgressAndDuration() {
        val activity = start(file(wav(2), ".wav")).get()
        waitUntil { activity.isFinishing }
        val result = activity.result()
        assertEquals("COMPLETED", result.getStringExtra("resultType"))
        assertEquals(2000L, result.getLongExtra("duration", -1))
        assertEquals(2000L, result.getLongExtra("progress", -1))
    }

    @Test fun backKeyAndBackButtonReportBackWithTheProgress() {
        val byKey = start(file(mp3(10), ".mp3")).get()
        run(3000)
        byKey.key(KeyEvent.KEYCODE_BACK)
        assertEquals("BACK", byKey.result().getStringExtra("resultType"))
        assertEquals(3000.0, byKey.result().getLongExtra("progress", -1).toDouble(), 200.0)
        assertEquals(9955L, byKey.result().getLongExtra("duration", -1))
        val byButton = start(file(mp3(10), ".mp3")).get()
        byButton.click(R.id.btn_back)
        assertEquals("BACK", byButton.result().getStringExtra("resultType"))
    }

    @Test fun unplayableStreamShowsTheErrorRetriesOnceThenClosesWithError() {
        val startedAt = SystemClock.uptimeMillis()
        val activity = start(file("not media at all".repeat(100).toByteArray(), ".wav")).get()
        waitUntil { activity.player.playerError != null }
        run(1000)
        assertTrue(activity.text(R.id.tv_status).startsWith("❌ Error: "))
        // After the first error has been shown for a second, the screen is still open, because one
        // retry is expected before giving up.
        assertFalse(activity.isFinishing)
        run(600)
        waitUntil { activity.player.playerError != null }
        run(1000)
        assertTrue(activity.text(R.id.tv_status).startsWith("❌ Error: "))
        waitUntil { activity.isFinishing }
        // The two errors, each shown before the next step, must put at least 3.5 s of looper clock
        // between start and close.
        assertTrue(SystemClock.uptimeMillis() - startedAt >= 3500)
        assertEquals("ERROR", activity.result().getStringExtra("resultType"))
    }

    @Test fun errorOnAZappedChannelRetriesThatChannel() {
        val urls = listOf(file(mp3(20), ".mp3"), file("not media at all".repeat(100).toByteArray(), ".wav"))
        val activity = start(urls[0], ExoPlayerActivity.EXTRA_CHANNELS_JSON to channels(urls)).get()
        // Zapping down moves to the unplayable second channel. The retry after its error must
        // reload that channel's URL, not the one the screen started with.
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        waitUntil { activity.player.playerError != null }
        run(1600)
        assertEquals(urls[1], activity.playing())
        waitUntil { activity.isFinishing }
        assertEquals("ERROR", activity.result().getStringExtra("resultType"))
    }

    // ─── 4. EPG panel ─────────────────────────────────────────────────────────

    private fun programme(title: String, start: Long?, end: Long?) =
        """{"title":"$title","description":"Sobre $title"${start?.let { ",\"start\":$it" } ?: ""}${end?.let { ",\"end\":$it" } ?: ""}}"""

    /**
     * Programme times are in seconds since the epoch, so they are multiplied by 1000 for Date and
     * formatted as HH:mm in the default locale.
     */
    private fun hours(start: Long, end: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).let {
        "${it.format(Date(start * 1000))} – ${it.format(Date(end * 1000))}"
    }

    @Test fun epgPanelShowsTheProgrammeOnNowAndTheNextForEightSeconds() {
        val now = System.currentTimeMillis() / 1000
        // Only Noticias spans now, so it is the current programme, and Cine, starting when it
        // ends, is the next. The past Ayer and the later Deportes are not shown.
        val epg = listOf(programme("Ayer", now - 7200, now - 3600), programme("Noticias", now - 600, now + 1200),
            programme("Cine", now + 1200, now + 5000), programme("Deportes", now + 5000, now + 9000))
        val activity = start(file(mp3(20), ".mp3"), ExoPlayerActivity.EXTRA_EPG_JSON to epg.joinToString(",", "[", "]")).get()
        assertTrue(activity.visible(R.id.layout_epg_panel))
        assertEquals("Noticias", activity.text(R.id.tv_epg_now_title))
        assertEquals(hours(now - 600, now + 1200), activity.text(R.id.tv_epg_now_time))
        assertEquals("Sobre Noticias", activity.text(R.id.tv_epg_now_desc))
        assertEquals("⏭ Cine", activity.text(R.id.tv_epg_next_title))
        assertEquals(hours(now + 1200, now + 5000), activity.text(R.id.tv_epg_next_time))
        // The panel shown at start is hidden once eight seconds of clock have passed.
        run(8100)
        assertFalse(activity.visible(R.id.layout_epg_panel))
    }

    @Test fun epgWithNoProgrammeOnNowSaysSoAndEntriesWithoutTimesNeverMatch() {
        val now = System.currentTimeMillis() / 1000
        // Each entry lacks one bound, so neither counts as on now, even though now lies on the
        // right side of the bound it has. No next programme is shown either.
        val epg = listOf(programme("Sin inicio", null, now + 600), programme("Sin fin", now - 600, null))
        val activity = start(file(mp3(10), ".mp3"), ExoPlayerActivity.EXTRA_EPG_JSON to epg.joinToString(",", "[", "]")).get()
        assertTrue(activity.visible(R.id.layout_epg_panel))
        assertEquals("Sin información", activity.text(R.id.tv_epg_now_title))
        assertEquals("", activity.text(R.id.tv_epg_now_time))
        assertEquals("", activity.text(R.id.tv_epg_next_title))
    }

    @Test fun unparseableEpgLeavesThePanelHiddenAndPlays() {
        val activity = start(file(mp3(10), ".mp3"), ExoPlayerActivity.EXTRA_EPG_JSON to "{no es json").get()
        assertFalse(activity.visible(R.id.layout_epg_panel))
        assertTrue(activity.player.isPlaying)
    }

    // ─── 5. Zapping ───────────────────────────────────────────────────────────

    @Test fun dpadUpAndDownZapThroughTheChannelsWrappingBothWays() {
        val urls = List(3) { file(mp3(10), ".mp3") }
        val activity = start(urls[1], ExoPlayerActivity.EXTRA_CHANNELS_JSON to channels(urls)).get()
        // The key is consumed, as dispatchKeyEvent returning true shows.
        assertTrue(activity.key(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("Canal 2", activity.text(R.id.tv_title))
        assertEquals("⏳ Cambiando canal...", activity.text(R.id.tv_status))
        assertEquals(urls[2], activity.playing())
        // From the last channel DPAD_DOWN wraps to index 0, and from 0 DPAD_UP wraps to the last;
        // the order of the list is the zap order.
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Canal 0", activity.text(R.id.tv_title))
        assertEquals(urls[0], activity.playing())
        activity.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Canal 2", activity.text(R.id.tv_title))
        run(500)
        assertTrue(activity.player.isPlaying)
    }

    @Test fun withoutChannelsUpAndDownDoNotZap() {
        val url = file(mp3(10), ".mp3")
        val activity = start(url, ExoPlayerActivity.EXTRA_TITLE to "Solo").get()
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Solo", activity.text(R.id.tv_title))
        assertEquals(url, activity.playing())
    }

    // ─── 6. Transport ─────────────────────────────────────────────────────────

    @Test fun playPauseSeekButtonsKeysAndSeekBarDrag() {
        val activity = start(file(mp3(60), ".mp3"), ExoPlayerActivity.EXTRA_START_POSITION to 30_000L).get()
        val player = activity.player
        // The stream starts playing at 30 s, so the first click pauses it and the media key
        // toggles it back.
        activity.click(R.id.btn_play_pause)
        run(100)
        assertFalse(player.isPlaying)
        assertEquals(R.drawable.ic_player_play, activity.icon())
        activity.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        run(100)
        assertTrue(player.isPlaying)
        assertEquals(R.drawable.ic_player_pause, activity.icon())

        activity.click(R.id.btn_play_pause)
        run(100)
        // Playback is paused here, so the position does not move between seeks: forward and rewind
        // step by 10 s, and DPAD right and left by 15 s.
        val at = player.currentPosition
        activity.click(R.id.btn_forward)
        assertEquals(at + 10_000, player.currentPosition)
        activity.click(R.id.btn_rewind)
        assertEquals(at, player.currentPosition)
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(at + 15_000, player.currentPosition)
        activity.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(at, player.currentPosition)

        val seekBar = activity.findViewById<SeekBar>(R.id.seek_bar)
        val drag = shadowOf(seekBar).onSeekBarChangeListener
        drag.onStartTrackingTouch(seekBar)
        // The drag is replayed by calling the listener directly. The time label follows the
        // progress while dragging, and the player seeks only on stop.
        seekBar.progress = 50_000
        drag.onProgressChanged(seekBar, 50_000, true)
        assertEquals("00:50", activity.text(R.id.tv_current_time))
        drag.onStopTrackingTouch(seekBar)
        assertEquals(50_000L, player.currentPosition)
    }

    // ─── 7. Controls overlay ──────────────────────────────────────────────────

    @Test fun controlsHideAfterFiveSecondsAndComeBackOnTapOrEnter() {
        val activity = start(file(mp3(30), ".mp3")).get()
        assertTrue(activity.visible(R.id.controls_overlay))
        run(4500)
        assertTrue(activity.visible(R.id.controls_overlay))
        run(1000)
        assertFalse(activity.visible(R.id.controls_overlay))
        activity.click(R.id.player_view)
        assertTrue(activity.visible(R.id.controls_overlay))
        // A tap on the shown overlay hides it again. The check comes only after 400 ms of clock,
        // so hiding need not be instant.
        activity.click(R.id.controls_overlay)
        run(400)
        assertFalse(activity.visible(R.id.controls_overlay))
        assertTrue(activity.key(KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(activity.visible(R.id.controls_overlay))
    }

    @Test fun backKeyFirstClosesAnOpenSettingsPanel() {
        val activity = start(file(mp3(30), ".mp3")).get()
        activity.click(R.id.btn_settings)
        run(300)
        activity.key(KeyEvent.KEYCODE_BACK)
        run(300)
        assertFalse(activity.visible(R.id.layout_settings_panel))
        assertFalse(activity.isFinishing)
    }

    // ─── 8. Settings panel ────────────────────────────────────────────────────

    @Test fun settingsPanelSlidesInAndOutByCloseButtonOrTap() {
        val activity = start(file(mp3(30), ".mp3")).get()
        activity.click(R.id.btn_settings)
        run(300)
        assertTrue(activity.visible(R.id.layout_settings_panel))
        // Six seconds with the panel open leave the overlay shown, so the five-second hide does
        // not apply while settings are open.
        run(6000)
        assertTrue(activity.visible(R.id.controls_overlay))
        activity.click(R.id.btn_settings_close)
        run(300)
        assertFalse(activity.visible(R.id.layout_settings_panel))
        activity.click(R.id.btn_settings)
        run(300)
        // Tapping the overlay behind the panel also closes the panel.
        activity.click(R.id.controls_overlay)
        run(300)
        assertFalse(activity.visible(R.id.layout_settings_panel))
    }

    // ─── 9. Aspect ratio ──────────────────────────────────────────────────────

    @Test fun aspectRatioCyclesIsSavedAndRestoredOnTheNextStart() {
        val url = file(mp3(10), ".mp3")
        val first = start(url)
        val activity = first.get()
        assertEquals("Aspect Ratio: Ajustar (Fit)", activity.text(R.id.btn_aspect_ratio))
        // The label starts at Fit and two clicks reach Zoom, while three more from Zoom return to
        // Fit, so the cycle has five modes. The chosen mode survives destroying the activity.
        repeat(2) { activity.click(R.id.btn_aspect_ratio) }
        assertEquals("Aspect Ratio: Zoom", activity.text(R.id.btn_aspect_ratio))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.findViewById<PlayerView>(R.id.player_view).resizeMode)
        first.pause().stop().destroy()
        val again = start(url).get()
        assertEquals("Aspect Ratio: Zoom", again.text(R.id.btn_aspect_ratio))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, again.findViewById<PlayerView>(R.id.player_view).resizeMode)
        repeat(3) { again.click(R.id.btn_aspect_ratio) }
        assertEquals("Aspect Ratio: Ajustar (Fit)", again.text(R.id.btn_aspect_ratio))
    }

    @Test fun savedAspectRatioOutOfRangeRestoresTheLastMode() {
        // The index is written straight into the preferences file and key that the aspect ratio is
        // saved under. 9 is past the last mode, and the last mode is what comes back.
        RuntimeEnvironment.getApplication().getSharedPreferences("stelar_player_prefs", Context.MODE_PRIVATE)
            .edit().putInt("aspect_ratio_index", 9).commit()
        val activity = start(file(mp3(10), ".mp3")).get()
        assertEquals("Aspect Ratio: Fijo (Alto)", activity.text(R.id.btn_aspect_ratio))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, activity.findViewById<PlayerView>(R.id.player_view).resizeMode)
    }

    // ─── 10. Track selection ──────────────────────────────────────────────────

    @Test fun trackSelectionOpensTheDialogOnTheStreamsTracks() {
        val activity = start(file(mp3(10), ".mp3")).get()
        activity.click(R.id.btn_track_selection)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Audio / Subtítulos / Calidad", shadowOf(dialog).title.toString())
    }

    @Test fun trackSelectionBeforeTheStreamLoadsAsksToWait() {
        // With sentFirst = 0 not even the header arrives, so no tracks are known when the button
        // is clicked: a toast asks to wait and no dialog opens.
        val activity = start(serve(wav(3), sentFirst = 0)).get()
        activity.click(R.id.btn_track_selection)
        assertEquals("Espera a que el video cargue para cambiar pistas.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    // ─── 11. Audio sync ───────────────────────────────────────────────────────

    @Test fun audioDelayReachesTheOutputAsLeadingSilence() {
        val output = ByteArrayOutputStream()
        // Collects every byte the player writes to the shadow AudioTrack. The writes come from the
        // playback thread, hence the lock.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(output) { output.write(data) } }
        val input = wav(1)
        val activity = start(serve(input, sentFirst = 44)).get()
        waitUntil { userAgent != null }
        // The delay is set while the body is still held back, before any audio has been written.
        repeat(5) { activity.click(R.id.btn_sync_plus) }
        assertEquals("+500 ms", activity.text(R.id.tv_audio_sync_val))
        release.countDown()
        waitUntil { activity.isFinishing }
        val written = synchronized(output) { output.toByteArray() }
        // +500 ms at 8000 Hz mono 16-bit is 4000 frames, which is 8000 zero bytes. The WAV's
        // samples are never 0, so the first non-zero byte falls exactly there, and everything
        // after it must be the input data unchanged.
        assertEquals(8000, written.indexOfFirst { it != 0.toByte() })
        assertArrayEquals(input.copyOfRange(44, input.size), written.copyOfRange(8000, written.size))
    }

    @Test fun syncButtonsStepByAHundredClampAtThreeSecondsAndLabelTheSign() {
        val activity = start(file(mp3(10), ".mp3")).get()
        repeat(3) { activity.click(R.id.btn_sync_plus) }
        assertEquals("+300 ms", activity.text(R.id.tv_audio_sync_val))
        activity.click(R.id.btn_sync_reset)
        assertEquals("0 ms", activity.text(R.id.tv_audio_sync_val))
        repeat(3) { activity.click(R.id.btn_sync_minus) }
        assertEquals("-300 ms", activity.text(R.id.tv_audio_sync_val))
        // Forty more steps from -300 would reach -4300, and seventy from -3000 would reach +4000;
        // both stop at the 3000 ms bound.
        repeat(40) { activity.click(R.id.btn_sync_minus) }
        assertEquals("-3000 ms", activity.text(R.id.tv_audio_sync_val))
        repeat(70) { activity.click(R.id.btn_sync_plus) }
        assertEquals("+3000 ms", activity.text(R.id.tv_audio_sync_val))
    }

    // ─── 12. Lifecycle ────────────────────────────────────────────────────────

    @Test fun leavingPausesComingBackResumesAndClosingReleases() {
        val controller = start(file(mp3(30), ".mp3"))
        val player = controller.get().player
        controller.pause()
        run(100)
        assertFalse(player.isPlaying)
        controller.resume()
        run(100)
        assertTrue(player.isPlaying)
        controller.pause().stop().destroy()
        // The player reference was taken before destroying, so isReleased checks the very instance
        // the activity created.
        assertTrue(player.isReleased)
    }
}
