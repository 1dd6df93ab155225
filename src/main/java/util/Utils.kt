/*
 * Identifies the app's signing certificate by hash and compares such hashes, and reports whether
 * this app is device owner.
 */
package util

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager

import java.security.MessageDigest

/**
 * getSignatureHash of a build signed with the debug key; such builds collect no analytics. Set it
 * to the value that getSignatureHash gives for the team's debug keystore.
 */
const val DEBUG_SIGNATURE_HASH = "0000000000000000000000000000000000000000000000000000000000000000"

/**
 * The SHA-256 of the app's signing certificate in hex, or null when the app has no signature.
 */
@Suppress("DEPRECATION")
fun getSignatureHash(context: Context): String? {
    val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
    val signature = info.signatures?.firstOrNull() ?: return null
    // Each byte becomes two lowercase hex digits, with a negative byte taken as unsigned: -1 gives
    // "ff" and 10 gives "0a". The 32 digest bytes make 64 characters.
    return MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
        .joinToString("") { "%02x".format(it) }
}

/**
 * A null hash never matches, not even a null other; case is ignored, so "AB" matches "ab".
 */
fun hashesMatch(hash: String?, other: String?) = hash != null && hash.equals(other, ignoreCase = true)

fun isDeviceOwner(context: Context) =
    (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
        .isDeviceOwnerApp(context.packageName)
