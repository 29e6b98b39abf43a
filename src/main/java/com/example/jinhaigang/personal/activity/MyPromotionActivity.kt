/*
 * Lists balance records from vip/wallet through BaseListActivity, each row showing the title and
 * signed money over the time. The balance itself comes from a separate vip/info request.
 */
package com.example.jinhaigang.personal.activity

import android.view.View
import android.widget.TextView
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseListActivity
import com.example.jinhaigang.common.TextRowAdapter
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.model.RecordBean
import com.example.jinhaigang.util.net.ApiClient

/** The user's balance and the record of its changes, withdrawals included. */
class MyPromotionActivity : BaseListActivity<RecordBean>(RecordBean::class.java) {
    override val screenTitle = "我的钱包"
    override val adapter = TextRowAdapter<RecordBean>({ it.title + "  " + it.money }, { it.addtime })

    override fun request() = ApiClient.getInstance().get("vip", "wallet", mapOf("token" to getToken()))

    /**
     * Each call to onLoaded starts a new vip/info request and rewrites the top text, so the
     * balance shown follows the latest reply; list is not read.
     */
    override fun onLoaded(list: List<RecordBean>) {
        loadVip { vip ->
            val top = findViewById<TextView>(R.id.tv_list_top)
            top.visibility = View.VISIBLE
            top.text = "余额：￥" + vip.vip_money
        }
    }
}
