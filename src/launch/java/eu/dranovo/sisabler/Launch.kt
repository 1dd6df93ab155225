/*
 * Runs the app once under Robolectric for a look at its first screen, and holds the helpers that
 * ApkListActivityTest shares. Packages and device owner are set up first, because building the
 * activity asks for the load service. That request must then be played and the main looper idled
 * before any row exists to read. Rows are read by binding every adapter position and flattening
 * its TextViews into text, so the printout covers rows a screen would not show.
 */
package eu.dranovo.sisabler

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.FileOutputStream

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app on Robolectric, its host here, outside the test suite. It installs the
 * packages given in -Dapps ("package=Label,..."), makes the app device owner when -Downer=true,
 * starts the manifest's launcher activity, runs the service that the activity started, prints the
 * title and the rows that the list shows, and draws the screen into target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Blank entries are dropped, so an unset property installs nothing. "a=A,,b" installs a
        // labelled A and b labelled b, since an entry without '=' gives the whole entry to both
        // substringBefore and substringAfter; in "a=b=c" the label is "b=c".
        for (entry in System.getProperty("apps", "").split(',').filter { it.isNotBlank() }) {
            install(app, entry.substringBefore('='), entry.substringAfter('='))
        }
        if (System.getProperty("owner") == "true") {
            shadowOf(app.getSystemService(DevicePolicyManager::class.java))
                .setDeviceOwner(ComponentName(app, DevAdminReceiver::class.java))
        }

        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup() takes the activity through create, start, resume and becoming visible, which
        // lays out the window so the decor view has a size to draw.
        val activity = Robolectric.buildActivity(ApkListActivity::class.java, launchIntent).setup().get()
        runStartedService(app)

        println("Title: " + activity.supportActionBar?.title)
        rowLines(activity.findViewById(R.id.rvApkList)!!).forEach(::println)

        val screen = activity.window.decorView
        // The size comes from the layout pass done in setup(); createBitmap throws on a zero width
        // or height.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
    }
}

/** Installs a package with the given label on Robolectric's package manager. */
internal fun install(app: Application, name: String, label: String) =
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        // nonLocalizedLabel is what loadLabel returns, so it becomes the row's label in the list.
        applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
    })

/** Does the device's part: runs the service that the app last started, then delivers its reply. */
internal fun runStartedService(app: Application): Intent {
    // Taking the intent removes it from Robolectric's queue of started services, so each request
    // is played once.
    val intent = shadowOf(app).nextStartedService
    Robolectric.buildService(ApkItemLoaderService::class.java, intent).create().startCommand(0, 1)
    // LocalBroadcastManager posts its delivery to the main looper, so the reply reaches the
    // activity only once the looper is idled.
    shadowOf(Looper.getMainLooper()).idle()
    return intent
}

/** Every row of the list, bound by its adapter as the list would bind it. */
internal fun rowViews(list: RecyclerView): List<View> {
    val adapter = list.adapter!!
    return (0 until adapter.itemCount).map { position ->
        adapter.createViewHolder(list, adapter.getItemViewType(position))
            .also { adapter.bindViewHolder(it, position) }.itemView
    }
}

/** Every row of the list as one line of its texts, as the start prints it. */
internal fun rowLines(list: RecyclerView) = rowViews(list).map { texts(it).joinToString(" | ") }

/**
 * Collects TextView texts depth-first in child order, so a row with a label view before a package
 * view gives "Maps | org.b.maps" once joined; other views add nothing.
 */
internal fun texts(view: View): List<CharSequence> = when (view) {
    is TextView -> listOf(view.text)
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
