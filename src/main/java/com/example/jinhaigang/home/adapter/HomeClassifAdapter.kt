/*
 * Binds each home icon to a cell showing the image loaded from its img address and its title.
 * convert sets no listener of its own, so taps reach the screen through BaseAdapter's item click
 * listener.
 */
package com.example.jinhaigang.home.adapter

import android.support.annotation.LayoutRes
import android.widget.ImageView
import android.widget.TextView
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.IconBean
import com.example.jinhaigang.util.ui.loadImage

/** The home icons. */
class HomeClassifAdapter(@LayoutRes layoutResId: Int = R.layout.item_home_classif) : BaseAdapter<IconBean>(layoutResId) {
    override fun convert(holder: BaseViewHolder, item: IconBean) {
        holder.itemView.findViewById<ImageView>(R.id.img_item_home_classif).loadImage(item.img)
        holder.itemView.findViewById<TextView>(R.id.tv_item_home_classif).text = item.title
    }
}
