/*
 * Shows the message and answers OK with packageInfo. Both fields are set by the caller before
 * showing and carried through the saved state.
 */
package ui

import android.app.Dialog
import android.content.pm.PackageInfo
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Asks the activity's question; OK hands packageInfo to the activity's onConfirmed (null stands for
 * giving up device owner), Cancel only closes the dialog.
 */
class ConfirmDialog : DialogFragment() {

    /**
     * The hosting activity must implement this, or the cast on OK throws ClassCastException.
     */
    interface Listener {
        fun onConfirmed(info: PackageInfo?)
    }

    var message: String? = null
    var packageInfo: PackageInfo? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A dialog recreated after a rotation takes back what it asked about, so it never confirms
        // with a lost (null) packageInfo.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString(KEY_MESSAGE)
            packageInfo = savedInstanceState.getParcelable(KEY_PACKAGE_INFO)
        }
        return AlertDialog.Builder(requireActivity())
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> (activity as Listener).onConfirmed(packageInfo) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_MESSAGE, message)
        // PackageInfo is Parcelable, so the whole object is saved here and restored in
        // onCreateDialog.
        outState.putParcelable(KEY_PACKAGE_INFO, packageInfo)
    }

    companion object {
        private const val KEY_MESSAGE = "message"
        private const val KEY_PACKAGE_INFO = "packageInfo"
    }
}
