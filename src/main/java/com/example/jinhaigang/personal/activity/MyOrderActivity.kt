/*
 * Fills in BaseListActivity for orders. The "type" extra goes to order/list with the token, and
 * each row shows the order id with a status label, then goods, total and time.
 */
package com.example.jinhaigang.personal.activity

import com.example.jinhaigang.common.BaseListActivity
import com.example.jinhaigang.common.TextRowAdapter
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.model.OrderBean
import com.example.jinhaigang.util.net.ApiClient

/** The user's orders of the "type" extra: 0 all, 1 to pay, 8 to ship, 2 to receive, 3 done, 6 after-sale. */
class MyOrderActivity : BaseListActivity<OrderBean>(OrderBean::class.java) {
    /**
     * Status codes with no entry, such as 5, get an empty label.
     */
    private val states = mapOf(1 to "待付款", 8 to "待发货", 2 to "待收货", 3 to "已完成", 6 to "售后")
    override val screenTitle = "我的订单"
    override val adapter = TextRowAdapter<OrderBean>({ "订单 ${it.order_id}  ${states[it.status] ?: ""}" }, { "${it.goods}  合计￥${it.total}  ${it.addtime}" })

    override fun request() = ApiClient.getInstance().get("order", "list", mapOf("token" to getToken(), "type" to intent.getStringExtra("type")))
}
