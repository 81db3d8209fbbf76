/*
 * Drives the home screen outside the normal test run by reusing Device's helpers. It keeps
 * Robolectric's paused main looper in step with the wall clock, so the minute tick, the status
 * timeout and glance fetches fire when they would on a device. Each pass of the loop reduces the
 * screen to text with screen() and prints it only when that differs from the last print. Native
 * graphics and fixed landscape qualifiers let the final frame be drawn into a real bitmap of that
 * size.
 */
package nl.dorridex.deckhand.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (README): does Android's part for the home screen and no more. It installs a launcher
 * activity for each `package=Label` in -Dhome.apps, sends -Dhome.config64 to ConfigReceiver as the
 * monitor's computer would, starts HomeActivity through its lifecycle, runs the main looper in step
 * with real time for -Dhome.seconds, prints the screen whenever it changes and at the end writes
 * target/home.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h400dp-land")
class HomeRun {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Entries without '=' are skipped, so an empty property installs nothing; limit 2 keeps
        // later '=' in the label, as "a=B=c" gives package "a" and label "B=c".
        System.getProperty("home.apps", "").split(',').filter { '=' in it }.forEach {
            val (pkg, label) = it.split('=', limit = 2)
            installLauncher(app.packageManager, pkg.trim(), label.trim())
        }
        // The config is delivered and the looper drained before the activity exists, so the home
        // starts already paired.
        System.getProperty("home.config64")?.let { sendConfig(app, it) }
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup().windowFocusChanged(true)
        val root = controller.get().window.decorView
        // Seconds may be fractional: "2.5" gives 2.5e9 ns from now.
        val end = System.nanoTime() + (System.getProperty("home.seconds", "10").toDouble() * 1e9).toLong()
        var last = System.nanoTime()
        var shown = ""
        while (true) {
            val now = System.nanoTime()
            // Advances the looper by exactly the real time that passed since the last pass, so
            // posted delays run late by at most one 100 ms sleep.
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
            val screen = screen(root)
            if (screen != shown) { println(screen); shown = screen }
            // The end check comes after the idle and print, so the state at the end is always
            // printed before the loop stops.
            if (now >= end) break
            Thread.sleep(100)
        }
        val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(png))
        // FileOutputStream doesn't create directories, so this throws FileNotFoundException if
        // target does not exist.
        File("target/home.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/home.png")
        controller.pause().stop().destroy()
    }

    /** Clock, date and status, then each tile in strip order with its label and what it shows. */
    private fun screen(root: View): String {
        // The first three texts in drawing order are the clock, the date and the status.
        val head = texts(root).take(3).joinToString("  |  ") { it.text }
        val tiles = strip(root).joinToString("\n") { tile ->
            if (tile.contentDescription == null) return@joinToString "  ${(tile as TextView).text}"
            // A tile's texts: badge and temperature on the icon, then the label and the glance line.
            val (badge, temp, _, line) = texts(tile)
            "  [${tile.contentDescription}]" + listOf("line" to line, "badge" to badge, "temp" to temp)
                .filter { it.second.isShown }.joinToString("") { " ${it.first} \"${it.second.text}\"" }
        }
        return "--- $head\n$tiles"
    }
}
