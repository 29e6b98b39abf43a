/*
 * Fills in BaseListActivity for coupons: rows are parsed as Coupon and drawn by the coupon
 * dialog's adapter on item_dialog_coupon rows.
 */
package com.example.jinhaigang.personal.activity

import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseListActivity
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.home.adapter.CouponDailogAdapter
import com.example.jinhaigang.model.Coupon
import com.example.jinhaigang.util.net.ApiClient

/** The coupons the user has claimed. */
class CouponActivity : BaseListActivity<Coupon>(Coupon::class.java) {
    override val screenTitle = "我的优惠券"
    override val adapter = CouponDailogAdapter(R.layout.item_dialog_coupon)

    /**
     * A GET to coupon/my with the token as a query parameter.
     */
    override fun request() = ApiClient.getInstance().get("coupon", "my", mapOf("token" to getToken()))
}
