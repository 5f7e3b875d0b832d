/*
 * Drives the player screen from the command line with no device. Arguments read from START_ARGS
 * become Intent extras, and the activity is built and resumed under Robolectric. Each loop pass
 * then stands for one second, in which at most one key, taken in the order given, is pressed and
 * released before the main looper is idled in 10 ms steps. After the last second it prints the
 * state of the screen's views and, only if the activity is finishing, the result it set.
 */
package com.velrovel.app

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The start command (start-screen.sh): does the calling app's part and no more. It builds the
 * Intent from its arguments, starts the real ExoPlayerActivity under Robolectric, the host here,
 * lets it run, passes on the given keys in order as a remote would (one a second), and prints what
 * the screen shows and, once it has closed, what it returned. Not part of the test run.
 *
 * Arguments, one a line in START_ARGS: [--url URL] [--title T] [--start MS] [--epg FILE]
 * [--channels FILE] [--seconds N] [KEY ...], a KEY being a KeyEvent name without KEYCODE_.
 */
@RunWith(RobolectricTestRunner::class)
class StartScreen {

    @Test
    fun start() {
        val options = mutableMapOf<String, String>()
        val keys = mutableListOf<String>()
        val args = System.getenv("START_ARGS").orEmpty().lines().filter { it.isNotEmpty() }.iterator()
        // Every line starting with -- takes the following line as its value by advancing the same
        // iterator, and all other lines are keys. So the lines --seconds, 3, BACK give
        // options["--seconds"] = "3" and keys = [BACK].
        for (arg in args) if (arg.startsWith("--")) options[arg] = args.next() else keys.add(arg)

        val intent = Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity::class.java)
        options["--url"]?.let { intent.putExtra(ExoPlayerActivity.EXTRA_STREAM_URL, it) }
        options["--title"]?.let { intent.putExtra(ExoPlayerActivity.EXTRA_TITLE, it) }
        options["--start"]?.let { intent.putExtra(ExoPlayerActivity.EXTRA_START_POSITION, it.toLong()) }
        options["--epg"]?.let { intent.putExtra(ExoPlayerActivity.EXTRA_EPG_JSON, File(it).readText()) }
        options["--channels"]?.let { intent.putExtra(ExoPlayerActivity.EXTRA_CHANNELS_JSON, File(it).readText()) }
        // Without --seconds the screen runs five seconds. The loop below still runs one second per
        // key, so six keys with the default take six seconds.
        val seconds = options["--seconds"]?.toInt() ?: 5

        val activity = Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).setup().get()
        for (second in 0 until maxOf(seconds, keys.size)) {
            keys.getOrNull(second)?.let { key ->
                val code = KeyEvent.keyCodeFromString("KEYCODE_$key")
                println("key: $key")
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            // One hundred 10 ms idles make one second of Robolectric's clock, and the short real
            // sleeps give the player's own threads time to work. Once the activity is finishing,
            // the remaining passes return at once, so nothing more is idled for that second.
            repeat(100) {
                if (activity.isFinishing) return@repeat
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(2)
            }
        }

        fun text(id: Int) = activity.findViewById<TextView>(id).text
        fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
        println("tv_title: ${text(R.id.tv_title)}")
        println("tv_status: ${text(R.id.tv_status)}")
        println("time: ${text(R.id.tv_current_time)} / ${text(R.id.tv_total_time)} (${shown(R.id.seek_bar)})")
        println("controls: ${shown(R.id.controls_overlay)}, settings: ${shown(R.id.layout_settings_panel)}, epg: ${shown(R.id.layout_epg_panel)}")
        println("epg now: ${text(R.id.tv_epg_now_title)} | ${text(R.id.tv_epg_now_time)} | ${text(R.id.tv_epg_now_desc)}")
        println("epg next: ${text(R.id.tv_epg_next_title)} | ${text(R.id.tv_epg_next_time)}")
        println("audio sync: ${text(R.id.tv_audio_sync_val)}")
        // Only a finishing activity's result is printed; a screen that is still open ends the run
        // here.
        if (!activity.isFinishing) { println("screen: still open"); return }
        val result = shadowOf(activity).resultIntent
        println("result: code ${shadowOf(activity).resultCode} (RESULT_OK is -1), progress ${result.getLongExtra("progress", -1)}, " +
            "duration ${result.getLongExtra("duration", -1)}, resultType ${result.getStringExtra("resultType")}")
    }
}
