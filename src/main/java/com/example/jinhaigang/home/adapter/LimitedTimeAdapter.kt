/*
 * Binds each ProductBean into a limited-time sale row and sends taps on the row's go button to a
 * callback the caller supplies. convert fills in the image, title, old price and current price,
 * works out the sold share of stock for the TextProgressBar, and shows the remaining count
 * shengyu. onGoClick is read when the tap happens, so assigning it after a row is bound still
 * takes effect.
 */
package com.example.jinhaigang.home.adapter

import android.support.annotation.LayoutRes
import android.widget.ImageView
import android.widget.TextView

import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.ProductBean
import com.example.jinhaigang.util.Logger
import com.example.jinhaigang.util.ProgressCalculator
import com.example.jinhaigang.util.ui.loadImage
import com.example.jinhaigang.util.ui.TextProgressBar

class LimitedTimeAdapter(@LayoutRes layoutResId: Int = R.layout.item_limited_time) : BaseAdapter<ProductBean>(layoutResId) {
    override fun convert(viewHolder: BaseViewHolder, item: ProductBean) {
        viewHolder.itemView.findViewById<ImageView>(R.id.img_item_limited_time_img)
            .loadImage(item.pro_pic, type = "CircularBead", radius = 6)
        viewHolder.itemView.findViewById<TextView>(R.id.tv_item_limited_time_name).text = item.pro_title
        viewHolder.itemView.findViewById<TextView>(R.id.tv_item_limited_time_oldPrice).text = "￥${item.pro_oldprice}"
        viewHolder.itemView.findViewById<TextView>(R.id.tv_item_limited_time_price).text = "￥${item.pro_price}"


        // sold share of the stock, with two decimals
        val soldShare = ProgressCalculator.divide((item.pro_kucun - item.shengyu).toString(), item.pro_kucun.toString(), 2)
        Logger.log("=====progress==$soldShare")
        // With pro_kucun 100 and shengyu 25, divide receives "75" and "100", and its result is
        // turned into a Double before setProgress.
        viewHolder.itemView.findViewById<TextProgressBar>(R.id.tpb_item_limited).setProgress(soldShare.toDouble())
        viewHolder.itemView.findViewById<TextView>(R.id.tv_item_limited_kucun).text = "仅剩${item.shengyu}件"
        viewHolder.itemView.findViewById<TextView>(R.id.tv_item_limited_go).setOnClickListener {
            onGoClick(item)
        }


    }

    /**
     * Defaults to a no-op, so taps on the go button do nothing until a caller assigns it.
     */
    var onGoClick: (ProductBean) -> Unit = {}
        set(value) {
            field = value
        }

}
