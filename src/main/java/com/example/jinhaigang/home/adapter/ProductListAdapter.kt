/*
 * Binds each ProductBean into a product list row: rounded image, title, price, struck-through
 * market price and a discount badge, and passes taps on the cart icon to onGwcClick. Every visual
 * state is set on every bind because row views are reused for different items.
 */
package com.example.jinhaigang.home.adapter

import android.graphics.Paint
import android.support.annotation.LayoutRes
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.ProductBean
import com.example.jinhaigang.util.ui.loadImage

class ProductListAdapter(@LayoutRes layoutResId: Int = R.layout.item_product_list) : BaseAdapter<ProductBean>(layoutResId) {

    override fun convert(viewHolder: BaseViewHolder, item: ProductBean) {
        with(viewHolder.itemView) {
            findViewById<ImageView>(R.id.img_item_product_list_img)
                .loadImage(item.pro_pic, type = "CircularBead", radius = 6)
            findViewById<TextView>(R.id.tv_item_product_list_name).text = item.pro_title
            findViewById<TextView>(R.id.tv_item_product_list_price).text = "￥${item.pro_price}"
            findViewById<TextView>(R.id.tv_item_product_list_noPrice).text = "市场价￥${item.pro_oldprice}"
            val noPriceTv = findViewById<TextView>(R.id.tv_item_product_list_noPrice)
            // The flag goes onto the TextView's own paint, so it stays set when the view is
            // reused; setting it again on each bind leaves it unchanged.
            val paint = noPriceTv.paint
            // Strike-through is added to the paint's other flags.
            paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG

            findViewById<ImageView>(R.id.img_item_product_list_gwc).setOnClickListener {
                onGwcClick(item)
            }
            // Both branches are needed: a reused row that showed the badge for a discounted item
            // must hide it when zhekou is null.
            if (item.zhekou != null){
                viewHolder.itemView.findViewById<TextView>(R.id.item_product_zk).visibility=View.VISIBLE
            }else{
                viewHolder.itemView.findViewById<TextView>(R.id.item_product_zk).visibility=View.GONE
            }
        }
    }

    //加入购物车
    var onGwcClick: (ProductBean) -> Unit = {}
        set(value) {
            field = value
        }


}
