/*
 * Binds a mixed list in which UnifiedNativeAd entries get the ad layout and every other entry gets
 * the app layout. The view type chosen per position decides which layout onCreateViewHolder
 * inflates. onBindViewHolder then fills that layout from the item's own type.
 */
package ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.formats.UnifiedNativeAd

import eu.dranovo.sisabler.R

import kotlinx.android.synthetic.main.item_ad.view.*
import kotlinx.android.synthetic.main.item_apk.view.*

/**
 * Shows a row per ApkItem (icon, label, package name; a tap hands its PackageInfo to the listener)
 * and an ad row per UnifiedNativeAd in the list.
 */
class ApkListAdapter(private val context: Context,
                     private val items: List<Any>,
                     private val listener: OnApkClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // A bare holder: the views are found through the synthetic accessors on itemView at bind time.
    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) =
        if (items[position] is UnifiedNativeAd) TYPE_AD else TYPE_APP

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == TYPE_AD) R.layout.item_ad else R.layout.item_apk
        return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        if (item is UnifiedNativeAd) {
            view.tvHeadline.text = item.headline
        } else if (item is ApkItem) {
            view.tvName.text = item.name
            view.tvPackage.text = item.packageName
            // A null applicationInfo gives a null drawable, which clears any icon left by a reused
            // row.
            view.ivIcon.setImageDrawable(item.packageInfo.applicationInfo?.loadIcon(context.packageManager))
            // Set on every bind so a recycled row reports the item it shows now.
            view.setOnClickListener { listener.onApkClicked(item.packageInfo) }
        }
    }

    companion object {
        private const val TYPE_APP = 0
        private const val TYPE_AD = 1
    }
}
