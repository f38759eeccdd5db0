/*
 * Shows a list of Attachment items as image thumbnails in an AdapterView. Assigning dataSet
 * replaces the list and calls notifyDataSetChanged, so the view asks for getCount and getView
 * again. getView reuses recycled rows through a ViewHolder kept in the row's tag. It then has
 * Glide decode the attachment's uri as a local file into a center-cropped 150 by 150 thumbnail
 * with rounded corners of radius 8.
 */
package com.brararix.smartnotepad.gallery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.model.Attachment

import java.io.File

import jp.wasabeef.glide.transformations.BlurTransformation
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class ImageAdapter(var context: Context) : BaseAdapter() {
    var viewHolder: ViewHolder? = null
    var mList: ArrayList<Attachment>? = null

    /**
     * Holds the ImageView found in a row, so a recycled row skips findViewById.
     */
    class ViewHolder {
        var imageView: ImageView? = null
    }

    var dataSet: ArrayList<Attachment>?
        get() = mList
        set(mList) {
            this.mList = mList
            notifyDataSetChanged()
        }

    override fun getCount(): Int {
        // A null list counts as zero rows, so getView is not asked for any position.
        return mList?.size ?: 0
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val rowView: View
        // A new row is inflated against parent without attaching it, so the parent's layout params
        // apply; its holder is stored in tag for later reuse.
        if (convertView == null) {
            holder = ViewHolder()
            rowView = LayoutInflater.from(context).inflate(R.layout.item_gallery_image, parent, false)
            holder.imageView = rowView.findViewById(R.id.imageView)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = rowView.tag as ViewHolder
        }
        // The list is non-null here, because getCount is above zero only when mList is set.
        val attachment = mList!![position]
        val multi = MultiTransformation(BlurTransformation(25),
                RoundedCornersTransformation(32, 0, RoundedCornersTransformation.CornerType.ALL))
        holder.imageView!!.setPadding(5, 5, 5, 5)
        // Memory and disk caching are both off, so every bind decodes the file again.
        Glide.with(context)
                .load(File(attachment.uri))
                .apply(RequestOptions().override(150, 150))
                .centerCrop()
                .apply(RequestOptions.bitmapTransform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(8, 0, RoundedCornersTransformation.CornerType.ALL))))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true) //No Cache
                .into(holder.imageView!!) //imageview to set thumbnail to
        return rowView
    }

}
