/*
 * Takes a broadcast whose "config64" extra holds Base64-encoded UTF-8 JSON and passes its "mac"
 * object to MacLink.save.
 */
package nl.dorridex.deckhand.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import org.json.JSONObject

class ConfigReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val b64 = intent.getStringExtra("config64") ?: return
        // Base64 or JSON failures end the call silently, as does a missing extra.
        val json = try {
            JSONObject(String(Base64.decode(b64, Base64.DEFAULT), Charsets.UTF_8))
        } catch (_: Exception) {
            return
        }
        val mac = json.optJSONObject("mac") ?: return
        // A rejected config only skips this log line.
        if (MacLink.save(context, mac)) {
            Log.i("DeckhandHome", "Deckhand's address and key pushed")
        }
    }
}
