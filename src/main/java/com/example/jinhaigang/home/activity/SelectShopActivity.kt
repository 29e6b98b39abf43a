package com.example.jinhaigang.home.activity

import com.example.jinhaigang.MainActivity
import com.example.jinhaigang.common.BaseListActivity
import com.example.jinhaigang.common.TextRowAdapter
import com.example.jinhaigang.common.getPrefs
import com.example.jinhaigang.common.startActivity
import com.example.jinhaigang.model.ShopBean
import com.example.jinhaigang.util.net.ApiClient
import com.google.gson.Gson

/**
 * The shops of the chain. Picking one stores it with the list; opened from the splash ("type"
 * splash) it goes on to the main screen, otherwise back to where it came from.
 */
class SelectShopActivity : BaseListActivity<ShopBean>(ShopBean::class.java) {
    override val screenTitle = "选择门店"
    override val adapter = TextRowAdapter<ShopBean>({ it.title }, { it.address ?: "" })
    private var shops: List<ShopBean> = emptyList()

    override fun request() = ApiClient.getInstance().get("dianpu", "list")

    override fun onLoaded(list: List<ShopBean>) {
        shops = list
    }

    override fun setListeners() {
        adapter.setOnItemClickListener { shop ->
            getPrefs().edit().putString("dianpuid", shop.userId).putString("dianpu_name", shop.title)
                .putString("shop_list", Gson().toJson(shops)).apply()
            if (intent.getStringExtra("type") == "splash") startActivity(MainActivity::class.java)
            finish()
        }
    }
}
