/*
 * Helpers shared by the Robolectric tests and HomeRun. They fake installed launcher apps, deliver
 * a pairing config the way the monitor's computer does, and walk the view tree. texts() and
 * strip() find views by their position in drawing order, so callers' fixed indexes depend on the
 * home layout keeping that order.
 */
package nl.dorridex.deckhand.home

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Puts a launcher activity of [pkg] into Robolectric's package manager, as an installed app. */
fun installLauncher(pm: PackageManager, pkg: String, label: String, activity: String = "$pkg.Main") {
    // Registers the activity first and then its MAIN/LAUNCHER filter, so queries for launcher
    // activities find it. Calling this twice for one package with different activity names adds
    // two activities.
    shadowOf(pm).addOrUpdateActivity(ActivityInfo().apply {
        packageName = pkg; name = activity; nonLocalizedLabel = label; exported = true
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    shadowOf(pm).addIntentFilterForActivity(ComponentName(pkg, activity),
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Sends [config64] to ConfigReceiver as the monitor's computer does (an explicit broadcast). */
fun sendConfig(context: Context, config64: String) =
    context.sendBroadcast(Intent().setComponent(ComponentName(context, ConfigReceiver::class.java))
        .putExtra("config64", config64))

/** Every view below [v], depth first, in drawing order. */
fun descendants(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { descendants(v.getChildAt(it)) } else emptyList()

/** The texts below [v], in drawing order: clock, date and status first. */
fun texts(v: View) = descendants(v).filterIsInstance<TextView>()

/** The app strip's children: a tile each, or the no_apps text. */
fun strip(root: View): List<View> {
    // Takes the first HorizontalScrollView as the strip and expects a LinearLayout as its first
    // child; with no such view, first() throws NoSuchElementException.
    val tiles = descendants(root).filterIsInstance<HorizontalScrollView>().first().getChildAt(0) as LinearLayout
    return (0 until tiles.childCount).map { tiles.getChildAt(it) }
}
