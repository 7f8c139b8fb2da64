/*
 * Marks broadcast options so receivers can see the sending app, and sends an intent with an
 * options bundle.
 */
package app.core

import android.app.BroadcastOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle

object BroadcastCompat {
    // Lets receivers see which app sent the broadcast.
    @JvmStatic
    fun prepareOptions(options: BroadcastOptions): BroadcastOptions {
        options.setShareIdentityEnabled(true)
        return options
    }

    @JvmStatic
    fun sendBroadcastWithOptions(context: Context, intent: Intent, options: Bundle?) {
        // A null receiver permission means no permission is needed to receive the broadcast.
        context.sendBroadcast(intent, null, options)
    }
}
