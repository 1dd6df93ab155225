/*
 * Answers each start with one pass over the installed packages. The items are built and broadcast
 * within onStartCommand, and the service then stops itself, so nothing runs between requests.
 */
package eu.dranovo.sisabler

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ui.ApkItem

/**
 * On ACTION_LOAD_ICONS reads the installed packages, hidden ones too, into ApkItems and sends them
 * back by local broadcast ACTION_ICONS_LOADED with the extra "key.apk.items".
 */
class ApkItemLoaderService : Service() {

    /**
     * Binding is not offered; the service works through startService.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or another action sends nothing, yet the service still stops below.
        if (intent?.action == ACTION_LOAD_ICONS) {
            val items = ArrayList<ApkItem>()
            // Hidden packages count as uninstalled for the user, so MATCH_UNINSTALLED_PACKAGES
            // keeps them in the list.
            for (info in packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
                val label = info.applicationInfo?.loadLabel(packageManager)?.toString()
                items.add(ApkItem(label, info.packageName, info))
            }
            val loaded = Intent(ACTION_ICONS_LOADED).putParcelableArrayListExtra("key.apk.items", items)
            LocalBroadcastManager.getInstance(this).sendBroadcast(loaded)
        }
        // stopSelf with the start id stops only when no later start has arrived; START_NOT_STICKY
        // keeps a killed service from being restarted.
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_LOAD_ICONS = "eu.dranovo.sisabler.action.LOAD_ICONS"
        const val ACTION_ICONS_LOADED = "eu.dranovo.sisabler.action.ICONS_LOADED"
    }
}
