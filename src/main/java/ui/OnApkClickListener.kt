/*
 * Receives the PackageInfo of the app row that was tapped in ApkListAdapter.
 */
package ui

import android.content.pm.PackageInfo

interface OnApkClickListener {
    fun onApkClicked(info: PackageInfo)
}
