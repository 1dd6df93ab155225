/*
 * Drives ApkListActivity under Robolectric as a user would, with the helpers from Launch.kt. Each
 * test builds the activity, then plays the service request that start-up left queued, since rows
 * exist only after that reply. Changing an app's visibility or the owner state queues another
 * load, which the tests play as well. Packages, device owner and preferences are set before the
 * activity starts.
 */
package eu.dranovo.sisabler

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import kotlinx.android.synthetic.main.activity_apk_list.*
import kotlinx.android.synthetic.main.activity_password_config.*
import kotlinx.android.synthetic.main.dialog_pass.view.*

import ui.ConfirmDialog
import ui.PassDialog

@RunWith(RobolectricTestRunner::class)
class ApkListActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin = ComponentName(app, DevAdminReceiver::class.java)
    /**
     * Expected app rows, sorted by label. Robolectric installs the app under test itself, which
     * adds the Sisabler row. Sorted by package name, com.a.zeta would come first.
     */
    private val apps = listOf("Camera | net.c.camera", "Maps | org.b.maps", "Sisabler | eu.dranovo.sisabler",
                              "Zeta | com.a.zeta")

    private fun installApps() {
        install(app, "org.b.maps", "Maps")
        install(app, "com.a.zeta", "Zeta")
        install(app, "net.c.camera", "Camera")
    }

    private fun start() = Robolectric.buildActivity(ApkListActivity::class.java,
                                                    app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    /**
     * Also checks that the activity's request asks for ACTION_LOAD_ICONS.
     */
    private fun runService() = assertEquals(ApkItemLoaderService.ACTION_LOAD_ICONS, runStartedService(app).action)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun rows(activity: ApkListActivity) = rowLines(activity.rvApkList)

    /**
     * The tests take ad rows to be those whose text starts with "Ad".
     */
    private fun appRows(activity: ApkListActivity) = rows(activity).filter { !it.startsWith("Ad") }

    private fun tap(activity: ApkListActivity, label: String) {
        // The row is picked by its first text, the label; first throws when no row has that label.
        rowViews(activity.rvApkList).first { texts(it).first() == label }.performClick()
        idle()
    }

    private fun search(activity: ApkListActivity) =
        activity.findViewById<View>(androidx.appcompat.R.id.search_bar)!!.parent as SearchView

    /**
     * Works only because the activity shows its dialogs with their class name as tag.
     */
    private fun dialog(activity: ApkListActivity) = activity.supportFragmentManager.findFragmentByTag(ConfirmDialog::class.java.name)

    private fun confirm(activity: ApkListActivity, question: String) {
        val alert = (dialog(activity) as ConfirmDialog).dialog as AlertDialog
        assertEquals(question, alert.findViewById<TextView>(android.R.id.message)!!.text)
        // idle runs what the OK click leaves on the main looper before the checks.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun title(activity: ApkListActivity) = activity.supportActionBar!!.title.toString()

    @Test
    fun startListsInstalledAppsSortedByLabel() {
        installApps()
        val activity = start().get()
        // The refresh spinner stays on from start until the service's reply arrives.
        assertTrue(activity.rootLayout.isRefreshing)
        runService()
        assertEquals(apps, appRows(activity))
        assertFalse(activity.rootLayout.isRefreshing)
    }

    @Test
    fun pullingDownReloadsTheList() {
        val activity = start().get()
        runService()
        // Installed after the first load, so only a reload can show them.
        installApps()
        // A pull-down gesture ends in the layout's refresh listener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.rootLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        runService()
        assertEquals(apps, appRows(activity))
    }

    @Test
    fun searchFiltersByLabelOrPackageIgnoringCase() {
        installApps()
        val activity = start().get()
        runService()
        val searchView = search(activity)
        // setQuery with false changes the text without submitting, and filtering follows the text:
        // "MAP" matches the Maps label, "NET.C" only Camera's package name.
        searchView.setQuery("MAP", false)
        assertEquals(listOf("Maps | org.b.maps"), rows(activity))
        searchView.setQuery("NET.C", false)
        assertEquals(listOf("Camera | net.c.camera"), rows(activity))
        searchView.setQuery("", false)
        assertEquals(apps, appRows(activity))
        // The 9 rows are the 4 apps plus the 5 ad rows that filtering had left out.
        assertEquals(9, rows(activity).size)
    }

    @Test
    fun adsAreSpreadThroughTheList() {
        for (i in 1..9) install(app, "p.app$i", "App $i")
        val activity = start().get()
        runService()
        val adRows = rows(activity).withIndex().filter { it.value.startsWith("Ad") }.map { it.index }
        // Ten apps, the nine plus the app itself, put an ad before every two app rows, at
        // positions 0, 3, 6, 9 and 12.
        assertEquals(listOf(0, 3, 6, 9, 12), adRows)
    }

    @Test
    fun hidingAsksFirstAndNeedsAnInstalledPackage() {
        shadowOf(dpm).setDeviceOwner(admin)
        installApps()
        val controller = start()
        runService()
        tap(controller.get(), "Maps")
        // The question keeps its package through a rotation.
        controller.recreate()
        confirm(controller.get(), "Disable Maps?")
        assertTrue(dpm.isApplicationHidden(admin, "org.b.maps"))
        assertTrue(dpm.isAdminActive(admin))
        // Hiding queues a new load request, played here so it cannot answer a later step.
        runService()

        tap(controller.get(), "Camera")
        // The package goes away between the question and OK, so confirming toasts instead of
        // hiding.
        shadowOf(app.packageManager).removePackage("net.c.camera")
        confirm(controller.get(), "Disable Camera?")
        assertEquals("Select a valid package name first", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingAHiddenAppUnhidesIt() {
        shadowOf(dpm).setDeviceOwner(admin)
        installApps()
        dpm.setApplicationHidden(admin, "org.b.maps", true)
        val activity = start().get()
        runService()
        tap(activity, "Maps")
        // A hidden app is shown again at once, with no question asked.
        assertNull(dialog(activity))
        assertFalse(dpm.isApplicationHidden(admin, "org.b.maps"))
        runService()
    }

    @Test
    fun withoutDeviceOwnerTappingOnlyToasts() {
        installApps()
        val activity = start().get()
        runService()
        assertEquals("Dev owner not active!", title(activity))
        tap(activity, "Maps")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot change app visibility"))
        assertNull(dialog(activity))
    }

    @Test
    fun adminBroadcastsUpdateTheTitle() {
        val activity = start().get()
        runService()
        for ((owner, action) in listOf(admin to DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED,
                                       null to DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED)) {
            shadowOf(dpm).setDeviceOwner(owner)
            // setComponent sends the broadcast directly to DevAdminReceiver, whose onEnabled or
            // onDisabled turns it into the app's own action.
            app.sendBroadcast(Intent(action).setComponent(admin))
            idle()
            assertEquals(if (owner != null) "Dev owner activated \u2713" else "Dev owner not active!", title(activity))
            runService()
        }
    }

    @Test
    fun homeButtonGivesUpDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(admin)
        val activity = start().get()
        // The home button offers to give up device owner; OK hands null to onConfirmed.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        idle()
        confirm(activity, "Disable device owner?")
        assertFalse(dpm.isAdminActive(admin))
    }

    @Test
    fun passwordIsSetFromTheMenu() {
        val activity = start().get()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_set_password))
        val config = Robolectric.buildActivity(PasswordConfigActivity::class.java,
                                               shadowOf(activity).nextStartedActivity).setup().get()
        config.etPassword.setText("secret")
        config.btnSave.performClick()
        assertEquals("secret", app.getSharedPreferences("pass.pref", Context.MODE_PRIVATE).getString("key.pass", null))
        assertTrue(config.isFinishing)
    }

    @Test
    fun storedPasswordLocksTheList() {
        // commit writes at once, so the lock is in place before the activity starts.
        app.getSharedPreferences("pass.pref", Context.MODE_PRIVATE).edit().putString("key.pass", "secret").commit()
        // The right password removes the dialog and keeps the activity; a wrong one finishes the
        // activity and leaves the dialog added.
        for (typed in listOf("secret", "wrong")) {
            val activity = start().get()
            val passDialog = activity.supportFragmentManager.findFragmentByTag(PassDialog::class.java.name) as PassDialog
            assertFalse(passDialog.isCancelable)
            passDialog.requireView().etPass.setText(typed)
            passDialog.requireView().btnOk.performClick()
            idle()
            assertEquals(typed == "wrong", activity.isFinishing)
            assertEquals(typed == "wrong", passDialog.isAdded)
        }
        assertEquals(app.getString(R.string.err_pass_incorrect), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun helpOpensTheHelpPage() {
        val activity = start().get()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_help))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.devsite.example/blog/android/disabling-apps", intent.dataString)
    }

    @Test
    fun analyticsCollectsAndLogsTaps() {
        installApps()
        val activity = start().get()
        runService()
        tap(activity, "Maps")
        val logs = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        // The FirebaseAnalytics class here logs these lines: collection is on, and a tap logs
        // SELECT_CONTENT with no parameter bundle, printed as null.
        assertTrue(logs.containsAll(listOf("collection enabled: true", "event: select_content null")))
    }

    @Test
    fun stateSurvivesRotationAndLeaving() {
        installApps()
        val controller = start()
        runService()
        controller.recreate()
        // Rotation makes no new load request, and the rows are then the four apps with no ad rows.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(apps, rows(controller.get()))

        search(controller.get()).setQuery("map", false)
        // A fresh activity after a full teardown, not a recreation, still gets the query "map"
        // back and filters by it.
        controller.pause().stop().destroy()
        val activity = start().get()
        runService()
        assertEquals("map", search(activity).query.toString())
        assertEquals(listOf("Maps | org.b.maps"), rows(activity))
    }
}
