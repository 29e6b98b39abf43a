/*
 * Binds one Coupon into a dialog list row: the price text gets coupon_price followed by a slash,
 * and the bracketed label shows coupon_money as the spending threshold.
 */
package com.example.jinhaigang.home.adapter

import android.support.annotation.LayoutRes
import android.widget.TextView

import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.Coupon

class CouponDailogAdapter(@LayoutRes layoutResId: Int = R.layout.item_dialog_coupon) : BaseAdapter<Coupon>(layoutResId) {
    override fun convert(viewHolder: BaseViewHolder, item: Coupon) {
        viewHolder.itemView.findViewById<TextView>(R.id.tv_item_dialog_coupon_price).text = "${item.coupon_price}/"
        viewHolder.itemView.findViewById<TextView>(R.id.tv_item_dialog_coupon_manjian).text = "[满${item.coupon_money}可用]"
    }

}
