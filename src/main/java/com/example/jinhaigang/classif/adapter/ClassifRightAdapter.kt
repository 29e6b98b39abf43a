/*
 * Binds ProductBean items to product cards showing a picture, title, price, struck-through former
 * price and the item_product_zk view, which depends on zhekou. Taps on img_item_classif_righ_gwc
 * pass the bound item to a replaceable callback. That callback is read through getOnGwcClick at
 * tap time, so one set after binding is still used.
 */
package com.example.jinhaigang.classif.adapter

import android.graphics.Paint
import android.support.annotation.LayoutRes
import android.view.View

import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.ProductBean
import com.example.jinhaigang.util.ui.ImageLoader2
import kotlinx.android.synthetic.main.item_classif_right.view.*

class ClassifRightAdapter(@LayoutRes layoutId: Int = R.layout.item_classif_right) : BaseAdapter<ProductBean>(layoutId) {

    // An empty default means taps do nothing until setOnGwcClick is called.
    private var onGwcClick: (ProductBean) -> Unit = {}
    fun setOnGwcClick(gwcClick: (ProductBean) -> Unit) {
        onGwcClick = gwcClick
    }

    fun getOnGwcClick(): (ProductBean) -> Unit { return onGwcClick }

    override fun convert(holder: BaseViewHolder, item: ProductBean) {
        ImageLoader2.loadImage(holder.itemView.img_item_classif_righ_img, item.pro_pic, false,
                "CircularBead", 6)
        holder.itemView.tv_item_classif_righ_name.text = item.pro_title
        // Both prices are appended as given, with no formatting or rounding.
        holder.itemView.tv_item_classif_righ_price.text = "￥" + item.pro_price
        holder.itemView.tv_item_classif_righ_noPrice.text = "市场价￥" + item.pro_oldprice

        // Strike-through is added to the paint's other flags.
        holder.itemView.tv_item_classif_righ_noPrice.paint.flags = holder.itemView.tv_item_classif_righ_noPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG

        holder.itemView.img_item_classif_righ_gwc.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getOnGwcClick().invoke(item)
            }
        })
        // Any non-null zhekou shows the view, and the else branch hides it again when the row is
        // reused for an item without one.
        if (item.zhekou != null) {
            holder.itemView.item_product_zk.visibility = View.VISIBLE
        } else {
            holder.itemView.item_product_zk.visibility = View.GONE
        }
    }

}
