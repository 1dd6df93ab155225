package ui

import android.content.pm.PackageInfo
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * One installed app in the list: its label (null when it has none), its package name and the
 * PackageInfo that a tap hands on.
 */
@Parcelize
data class ApkItem(val name: String?, val packageName: String?, val packageInfo: PackageInfo) : Parcelable
