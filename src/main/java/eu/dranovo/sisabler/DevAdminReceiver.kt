/*
 * Turns the system's device-admin enable and disable callbacks into the app's own broadcasts, so
 * the list activity can update its title.
 */
package eu.dranovo.sisabler

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/**
 * The app's device-admin receiver: it tells the open list when the app's admin rights come and go.
 */
class DevAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        // A global broadcast, not a local one, so a receiver must register for it through a
        // context.
        context.sendBroadcast(Intent(ACTION_OWNER_ACTIVATED))
    }

    override fun onDisabled(context: Context, intent: Intent) {
        context.sendBroadcast(Intent(ACTION_OWNER_DEACTIVATED))
    }

    companion object {
        const val ACTION_OWNER_ACTIVATED = "eu.dranovo.sisabler.action.OWNER_ACTIVATED"
        const val ACTION_OWNER_DEACTIVATED = "eu.dranovo.sisabler.action.OWNER_DEACTIVATED"
    }
}
