/*
 * Shows the device's installed apps in a searchable list with native ads mixed in, and lets the
 * user hide or unhide each app through DevicePolicyManager when this app is device owner. App data
 * comes from ApkItemLoaderService: loadIcons starts the service, and its local broadcast reaches
 * iconsLoadedReceiver, which sorts the items, filters them and fills the list the adapter shows.
 * allItems holds the full set, and displayedItems holds the filtered view plus ads; every filter
 * change rebuilds displayedItems from allItems. Receivers are registered in onResume and removed
 * in onPause, and the search text is kept in shared preferences between those two calls.
 */
package eu.dranovo.sisabler

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Arrays

import kotlinx.android.synthetic.main.activity_apk_list.*

import ui.ApkItem
import ui.ApkListAdapter
import ui.ConfirmDialog
import ui.OnApkClickListener
import ui.PassDialog

import util.DEBUG_SIGNATURE_HASH
import util.getSignatureHash
import util.hashesMatch
import util.isDeviceOwner

/**
 * The activity also handles the results of ConfirmDialog (hide an app or drop device owner) and
 * PassDialog (the optional password gate shown on resume).
 */
class ApkListActivity : AppCompatActivity(), ConfirmDialog.Listener, PassDialog.Listener {

    private lateinit var searchView: SearchView

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: ApkListAdapter
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Built and started once in loadNativeAds; it fills adItems as ads arrive.
     */
    private var adLoader: AdLoader? = null
    /**
     * Count of ads requested from the loader in the single loadAds call.
     */
    private val adCount = 5 // Magic number.
    /**
     * Filled from the loader callback, so it may still be empty or partly filled when the first
     * list is built; insertAds then places fewer ads or none.
     */
    private val adItems = ArrayList<UnifiedNativeAd>()
    /**
     * An empty string means no filter; that is the only case in which ads are put into the list.
     */
    private var filterText: String = ""

    /**
     * The list instance passed to ApkListAdapter, so it is changed in place and never replaced; it
     * mixes ApkItem and UnifiedNativeAd entries.
     */
    private val displayedItems = ArrayList<Any>()
    /**
     * The unfiltered app list, sorted by name when loaded; also saved into the instance state.
     */
    private val allItems = ArrayList<ApkItem>()

    /**
     * Only written from the saved state and written back to it in this class.
     */
    private var interruptedAction: String? = null
    private var interruptedPackageInfo: PackageInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apk_list)

        // Exceptions during setup are printed and swallowed, so a failure here leaves the activity
        // with whatever state was set before it.
        try {
            // Init Analytics
            firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            // Analytics collection is switched on only when the signing hash differs from
            // DEBUG_SIGNATURE_HASH.
            if (!hashesMatch(getSignatureHash(this), DEBUG_SIGNATURE_HASH)) {
                firebaseAnalytics.setAnalyticsCollectionEnabled(true)
            }

            interruptedAction = savedInstanceState?.getString("interruptedAction")
            interruptedPackageInfo = savedInstanceState?.getParcelable("interruptedPackageInfo")

            loadNativeAds()

            // Reusing the saved list after a recreation avoids asking the service to reload it.
            val savedApks =
                savedInstanceState?.getParcelableArrayList<ApkItem>("key.apk.list.items")
            if (savedApks != null) {
                displayedItems.addAll(savedApks)
                allItems.addAll(savedApks)
            } else {
                loadIcons()
                // The refresh spinner stays on until iconsLoadedReceiver gets the loaded items.
                rootLayout.isRefreshing = true
            }

            setupRecyclerView()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        Log.d(TAG, "onCreate() called")
        menuInflater.inflate(R.menu.apk_list_ativity_menu, menu)

        // The search field's listener filters on every keystroke as well as on submit.
        searchView = menu?.findItem(R.id.action_search)?.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                applyFilter(query)
                searchView.clearFocus()

                // Returning false leaves the SearchView to run its default handling after the
                // filter is applied.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                applyFilter(newText)
                return false
            }
        })
        searchView.setIconifiedByDefault(true)

        // Restores a filter read back in onResume; setQuery with submit set to true runs
        // applyFilter again through the listener.
        if (filterText.isNotEmpty()) {
            searchView.setIconified(false)
            searchView.setQuery(filterText, true)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_help -> startActivity(Intent(Intent.ACTION_VIEW,
                                                     Uri.parse("https://www.devsite.example/blog/android/disabling-apps")))
            R.id.action_set_password -> startActivityForResult(Intent(this,
                                                                      PasswordConfigActivity::class.java),
                                                               6667)
            // The home button is shown only while device owner is active, and there it starts the
            // flow to give up device owner; the null PackageInfo marks that case in onConfirmed.
            android.R.id.home -> showConfirmDialog(null, "Disable device owner?")
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Rebuilds displayedItems from allItems each time, so ads removed by filtering come back when
     * the query is cleared.
     */
    private fun applyFilter(query: String) {
        filterText = query
        displayedItems.clear()
        if (filterText != "") {
            val filterList = ArrayList(allItems)
            filterList(filterList, filterText)
            displayedItems.addAll(filterList)
        } else {
            displayedItems.addAll(allItems)
            insertAds()
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Narrows the given list in place to items whose name or package name contains the query,
     * case-insensitively; for example, "map" keeps an app labelled "Maps" and one whose package
     * ends in ".maps". A null or empty query leaves the list unchanged.
     */
    private fun filterList(filterList: ArrayList<ApkItem>, queryText: String?) {
        queryText ?: return
        if (queryText.isEmpty()) return

        val tmpList =
            ArrayList<ApkItem>(filterList.size)

        for (item in filterList) {
            // A null name does not match, so such items can be kept only by their package name.
            val nameMatch =
                item.name?.toLowerCase()?.contains(queryText.toLowerCase()) ?: false
            val packageNameMatch =
                (item.packageName as String).toLowerCase().contains(queryText.toLowerCase())
            if (nameMatch || packageNameMatch) {
                tmpList.add(item)
            }
        }

        filterList.clear()
        filterList.addAll(tmpList)
    }

    private fun loadNativeAds() {
        val appId = getString(R.string.magic_app_id)

        MobileAds.initialize(this, appId)

        val adUnitId = getString(R.string.native_ad_unit_id)
        val builder = AdLoader.Builder(this, adUnitId)

        // Each loaded ad is only collected here; the ads show up in the list the next time
        // insertAds runs.
        builder.forUnifiedNativeAd { ad -> adItems.add(ad) }

        builder.withAdListener(object : AdListener() {})

        val adOptionsBuilder = NativeAdOptions.Builder()

        builder.withNativeAdOptions(adOptionsBuilder.build())

        adLoader = builder.build()

        val adRequest = AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build()
        adLoader?.loadAds(adRequest, adCount)
        Log.d(TAG, "native ads...loading")
    }

    /**
     * Spreads the ads evenly from the top of the list. With 20 apps and 5 ads the step is 20 / 5 +
     * 1 = 5, so ads go in at indexes 0, 5, 10, 15 and 20, leaving four apps between each pair.
     * Each insert index stays within the size of the list as it grows, so add never goes out of
     * bounds.
     */
    private fun insertAds() {
        // Nothing is inserted when there are no apps or no ads yet.
        if (displayedItems.isEmpty() || adItems.isEmpty()) return

        Log.d(TAG, "inserting ads...count=" + adItems.size)
        val step = displayedItems.size / adItems.size + 1
        var i = 0
        for (item in adItems) {
            displayedItems.add(i, item)
            i += step
        }
    }

    /**
     * A click switches the app's visibility: a visible app goes through a confirmation dialog
     * before being hidden, while a hidden app is unhidden at once and the list reloads.
     */
    private val appClickListener = object : OnApkClickListener {
        override fun onApkClicked(info: PackageInfo) {
            try {
                // The select event is logged under the same signing-hash check that enables
                // analytics in onCreate.
                if (!hashesMatch(getSignatureHash(this@ApkListActivity), DEBUG_SIGNATURE_HASH)) {
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, null)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            // Hiding and unhiding are only attempted while this app is device owner; otherwise the
            // user just gets a message.
            if (isDeviceOwner(this@ApkListActivity)) {
                val isHidden = devicePolicyManagerLazy.value.isApplicationHidden(adminComponentLazy.value,
                                                                                 info.packageName)

                if (!isHidden) {
                    showConfirmDialog(info,
                                      "Disable " + (info.applicationInfo?.loadLabel(
                        packageManager)?.toString()
                            ?: info.packageName) + "?")
                } else {
                    devicePolicyManagerLazy.value.setApplicationHidden(adminComponentLazy.value,
                                                                       info.packageName, false)
                    loadIcons()
                }
            } else {
                Toast.makeText(this@ApkListActivity,
                               "Cannot change app visibility because dev owner is not activated! See www.devsite.example for more details",
                               Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setupRecyclerView() {
        supportActionBar!!.setBackgroundDrawable(resources?.getDrawable(R.color.bgSelectedBlue,
                                                                        null))

        layoutManager = LinearLayoutManager(this@ApkListActivity)
        rvApkList.layoutManager = layoutManager

        // The adapter reads displayedItems directly, so each change to it must be followed by a
        // notify call.
        adapter = ApkListAdapter(applicationContext, displayedItems, appClickListener)
        rvApkList.adapter = adapter
        rvApkList.setHasFixedSize(true)

        // Pulling to refresh reloads through the service; the result arrives by broadcast.
        rootLayout.setOnRefreshListener { loadIcons() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try {
            outState.putString("interruptedAction", interruptedAction)
            outState.putParcelable("interruptedPackageInfo", interruptedPackageInfo)
            // Saved under the key that onCreate reads, so a recreated activity shows the same apps
            // without reloading.
            outState.putParcelableArrayList("key.apk.list.items", allItems)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any existing ConfirmDialog with the same tag is removed in the same transaction, so only one
     * is shown at a time.
     */
    private fun showConfirmDialog(pi: PackageInfo?, msg: String) {
        val dialog = ConfirmDialog()
        dialog.message = msg
        dialog.packageInfo = pi
        if (!dialog.isAdded && !dialog.isVisible) {
            val fragmentManager = supportFragmentManager
            try {
                val transaction = fragmentManager.beginTransaction()
                val previous = fragmentManager.findFragmentByTag(ConfirmDialog::class.java.name)
                if (previous != null) {
                    transaction.remove(previous)
                }
                transaction.add(dialog, ConfirmDialog::class.java.name)
                transaction.commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A non-null info asks to hide that app; null comes from the home button and asks to give up
     * device owner.
     */
    override fun onConfirmed(info: PackageInfo?) {
        if (info != null) {
            Toast.makeText(this, "disabling " + (info.applicationInfo?.loadLabel(
                packageManager)?.toString()
                ?: info.packageName), Toast.LENGTH_LONG).show()

            if (isDeviceOwner(this)) {
                val packageName = info.packageName
                val installed =
                    try {
                        // The match flags let an app that is already hidden or has disabled
                        // components still count as installed; a NameNotFoundException means it is
                        // gone.
                        packageManager.getPackageInfo(packageName,
                                                      PackageManager.MATCH_UNINSTALLED_PACKAGES or PackageManager.MATCH_DISABLED_COMPONENTS)
                        true
                    } catch (e: PackageManager.NameNotFoundException) {
                        false
                    }

                if (installed) {
                    devicePolicyManagerLazy.value.setApplicationHidden(adminComponentLazy.value,
                                                                       packageName,
                                                                       true)
                    // Reloading lets the list show the app's new hidden state.
                    loadIcons()
                } else {
                    Toast.makeText(this, "Select a valid package name first", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Cannot disable because device owner is not activated",
                               Toast.LENGTH_LONG).show()
            }

        } else {
            Toast.makeText(this, "Disabling device owner...", Toast.LENGTH_LONG).show()

            try {
                // The admin component is built from the package name and DevAdminReceiver's simple
                // name, so it matches only when that receiver sits directly in the app's root
                // package.
                val receiverClassName =
                    "${packageName}.${DevAdminReceiver::class.simpleName}"
                val devAdminReceiver = ComponentName(packageName, receiverClassName)
                val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                dpm.removeActiveAdmin(devAdminReceiver)
                // A SecurityException from either call is only printed, so the toast above appears
                // even if device owner stays active.
                dpm.clearDeviceOwnerApp(packageName)
            } catch (e: SecurityException) {
                e.printStackTrace()
            }

        }
    }

    override fun onPassEntered(pass: String) {
        val prefs = getSharedPreferences("pass.pref", Context.MODE_PRIVATE)
        // A wrong password closes the activity instead of letting the user try again in the
        // dialog.
        if (prefs.getString("key.pass", "") == pass) {
            val fragmentManager = supportFragmentManager
            try {
                val passDialog = fragmentManager.findFragmentByTag(PassDialog::class.java.name) as PassDialog?
                if (passDialog != null && (passDialog.isAdded || passDialog.isVisible)) {
                    passDialog.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Toast.makeText(this, getString(R.string.err_pass_incorrect), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // These unregister calls pair with the registrations in onResume; changing one side alone
        // would throw or leak a receiver.
        unregisterReceiver(ownerStateReceiver)
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.unregisterReceiver(iconsLoadedReceiver)

        val prefs = getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
        // commit writes synchronously, so onResume reads back the current filter.
        prefs.edit().putString("filterStr", filterText).commit()
    }

    override fun onResume() {
        super.onResume()

        val prefs = getSharedPreferences("pass.pref", Context.MODE_PRIVATE)
        val pass = prefs.getString("key.pass", "")
        // A blank stored password means no password is set, and the gate is skipped.
        if (!pass!!.isBlank()) {
            Log.d(TAG, "Showing PassDialog")
            val passDialog = PassDialog()
            if (!passDialog.isAdded && !passDialog.isVisible) {
                val fragmentManager = supportFragmentManager
                try {
                    val transaction = fragmentManager.beginTransaction()
                    val previous = fragmentManager.findFragmentByTag(PassDialog::class.java.name)
                    if (previous != null) {
                        transaction.remove(previous)
                    }
                    transaction.add(passDialog, PassDialog::class.java.name)
                    transaction.commit()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // The title is refreshed here as well as in ownerStateReceiver, because changes made while
        // paused are not received.
        updateOwnerStatus()
        registerReceiver(ownerStateReceiver, IntentFilter().apply {
            addAction(DevAdminReceiver.ACTION_OWNER_ACTIVATED)
            addAction(DevAdminReceiver.ACTION_OWNER_DEACTIVATED)
        })

        val filter = IntentFilter(ApkItemLoaderService.ACTION_ICONS_LOADED)
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.registerReceiver(iconsLoadedReceiver, filter)

        val appPrefs = getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
        // The filter is restored here, but the list is not refiltered; a restored query is applied
        // when the menu sets it on the SearchView.
        filterText = appPrefs.getString("filterStr", "")!!
        adapter.notifyDataSetChanged()
    }

    private fun updateOwnerStatus() {
        if (isDeviceOwner(this)) {
            supportActionBar?.title =
                    Html.fromHtml("<font color=\"white\">Dev owner activated \u2713</font>")
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_android_white_24dp)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            supportActionBar?.title =
                    Html.fromHtml("<font color=\"red\">Dev owner not active!</font>")
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
    }

    /**
     * Results come back only through iconsLoadedReceiver, which is registered only between
     * onResume and onPause.
     */
    private fun loadIcons() {
        val retrieveIntent = Intent(this, ApkItemLoaderService::class.java)
        retrieveIntent.action = ApkItemLoaderService.ACTION_LOAD_ICONS
        startService(retrieveIntent)
    }

    // ------------VARS
    private val devicePolicyManagerLazy =
        lazy { getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager }
    /**
     * Both are lazy because the system service and component need the activity's context, which is
     * not ready when fields are set up.
     */
    private val adminComponentLazy = lazy { ComponentName(this, DevAdminReceiver::class.java) }

    // ------------LISTENERS

    private val iconsLoadedReceiver = object : BroadcastReceiver() {
        // Replaces both lists with the loaded items, sorts them by name and reapplies the current
        // filter.
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "Received " + intent?.action)
            if (intent?.action == ApkItemLoaderService.ACTION_ICONS_LOADED) {
                rootLayout.isRefreshing = false
                val parcels = intent.getParcelableArrayListExtra<ApkItem>("key.apk.items")

                displayedItems.clear()
                allItems.clear()

                // Lists with one item or none are copied as they are; longer ones are sorted by
                // name, and compareBy puts items with a null name first.
                val items = if (parcels?.size ?: 0 <= 1) parcels?.toList()
                    else parcels?.toTypedArray()?.apply {
                        if (size > 1)
                            Arrays.sort(this, compareBy<ApkItem> { it.name })
                }?.asList()
                allItems.addAll(items!!)

                if (filterText != "") {
                    val filterList = ArrayList(allItems)
                    filterList(filterList, filterText)
                    displayedItems.addAll(filterList)
                } else {
                    displayedItems.addAll(allItems)
                    // Ads are inserted only once into an unfiltered list
                    if (displayedItems.none { it is UnifiedNativeAd }) insertAds()
                }

                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Device owner changes alter both the title and whether apps can be hidden, so both are
     * refreshed.
     */
    private val ownerStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == DevAdminReceiver.ACTION_OWNER_ACTIVATED || intent?.action == DevAdminReceiver
                    .ACTION_OWNER_DEACTIVATED) {
                updateOwnerStatus()
                loadIcons()
            }
        }
    }

    companion object {
        private val TAG = "ApkListActivity"
    }
}
