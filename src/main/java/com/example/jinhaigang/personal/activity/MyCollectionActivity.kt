/*
 * Supplies BaseListActivity with product rows from Collect/list and adds two listeners: a tap
 * opens ProductDetailsActivity, and each attached row has its cart icon hidden. Because the class
 * is open, BrowseRecordsActivity swaps only the title and request and keeps these listeners.
 */
package com.example.jinhaigang.personal.activity

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.example.jinhaigang.R
import com.example.jinhaigang.classif.activity.ProductDetailsActivity
import com.example.jinhaigang.common.BaseListActivity
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.common.startActivity
import com.example.jinhaigang.home.adapter.ProductListAdapter
import com.example.jinhaigang.model.ProductBean
import com.example.jinhaigang.util.net.ApiClient

/** The products the user collected ("Collect/list"), or viewed ("vip/browse") in BrowseRecordsActivity. */
open class MyCollectionActivity : BaseListActivity<ProductBean>(ProductBean::class.java) {
    override val screenTitle = "我的收藏"
    override val adapter = ProductListAdapter(R.layout.item_product_list)

    override fun request() = ApiClient.getInstance().get("Collect", "list", mapOf("token" to getToken()))

    override fun setListeners() {
        adapter.setOnItemClickListener {
            // it is the tapped product; its id goes over as text under "ProductId".
            startActivity(ProductDetailsActivity::class.java, Intent().putExtra("ProductId", it.id))
        }
        // These rows open no spec sheet, so their cart icon is not shown.
        findViewById<RecyclerView>(R.id.rv_list).addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // This runs on every attach because recycled row views come back through here, so
                // rebound rows stay hidden too.
                view.findViewById<View>(R.id.img_item_product_list_gwc).visibility = View.GONE
            }

            // Nothing needs undoing on detach; the interface simply requires the method.
            override fun onChildViewDetachedFromWindow(view: View) {}
        })
    }
}
