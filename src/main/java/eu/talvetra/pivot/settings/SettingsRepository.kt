/*
 * Stores AppSettings in private SharedPreferences, with one key per field. load reads
 * synchronously; save writes from a coroutine on a dispatcher that runs one task at a time.
 */
package eu.talvetra.pivot.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val writer = Dispatchers.IO.limitedParallelism(1)

class SettingsRepository(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // Each missing key falls back to the AppSettings default, so a fresh install loads port 1080
    // with no auth. Those defaults are non-null strings, which the !! relies on.
    fun load(): AppSettings =
        AppSettings().let {
            AppSettings(
                prefs.getInt("egressPort", it.egressPort),
                prefs.getString("egressBind", it.egressBind)!!,
                prefs.getBoolean("egressAuth", it.egressAuth),
                prefs.getString("egressUser", it.egressUser)!!,
                prefs.getString("egressPass", it.egressPass)!!,
            )
        }

    /** Saves off the main thread, in call order, so the last edit wins. */
    suspend fun save(settings: AppSettings) =
        withContext(writer) {
            // commit writes before it returns, and save returns commit's success Boolean.
            prefs.edit().putInt("egressPort", settings.egressPort).putString("egressBind", settings.egressBind)
                .putBoolean("egressAuth", settings.egressAuth).putString("egressUser", settings.egressUser)
                .putString("egressPass", settings.egressPass).commit()
        }
}
