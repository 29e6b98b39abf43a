/*
 * Binds recommended products to grid cells showing a rounded picture, the title and a price with
 * the yuan sign. The cart icon in each cell calls onGwcClick with that cell's product. onGwcClick
 * starts as a no-op and the screen assigns it directly.
 */
package com.example.jinhaigang.cart.adapter

import android.support.annotation.LayoutRes
import android.widget.ImageView
import android.widget.TextView
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.ProductBean
import com.example.jinhaigang.util.ui.loadImage

/** The grid of recommended products; the cart icon opens the spec dialog through onGwcClick. */
class HotListAdpter(@LayoutRes layoutResId: Int = R.layout.item_cart_product) : BaseAdapter<ProductBean>(layoutResId) {
    var onGwcClick: (ProductBean) -> Unit = {}

    override fun convert(holder: BaseViewHolder, item: ProductBean) {
        with(holder.itemView) {
            findViewById<ImageView>(R.id.img_item_cart_product_img).loadImage(item.pro_pic, type = "CircularBead", radius = 6)
            findViewById<TextView>(R.id.tv_item_cart_product_name).text = item.pro_title
            // The price is printed as its value's text, so a pro_price of 12.5 shows as ￥12.5.
            findViewById<TextView>(R.id.tv_item_cart_product_price).text = "￥${item.pro_price}"
            findViewById<ImageView>(R.id.img_item_cart_product_gwc).setOnClickListener { onGwcClick(item) }
        }
    }
}
