package preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The one settings file that the service, the receiver and the helper share.
 */
object PreferenceStore {
    @JvmStatic
    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences("call_blocking_prefs", Context.MODE_PRIVATE)
}
