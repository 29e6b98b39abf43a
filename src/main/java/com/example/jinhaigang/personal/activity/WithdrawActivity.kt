/*
 * Loads the balance through loadVip and shows it, then checks the typed amount on submit and posts
 * vip/withdraw. The server's msg is toasted, and the screen closes only on code 200.
 */
package com.example.jinhaigang.personal.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.common.send
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.util.net.ApiClient
import java.math.BigDecimal

/** A withdrawal of an amount above 0 and within the balance. */
class WithdrawActivity : BaseActivity() {
    /**
     * Stays 0 until vip/info answers, so a submit before then is refused as above the balance.
     */
    private var balance = BigDecimal.ZERO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
    }

    override fun initView() {
        findViewById<ImageView>(R.id.img_head_left).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_head_title).text = "申请提现"
        loadVip { vip ->
            balance = BigDecimal(vip.vip_money)
            findViewById<TextView>(R.id.tv_withdraw_balance).text = "可提现余额：￥" + vip.vip_money
        }
        findViewById<TextView>(R.id.tv_withdraw_submit).setOnClickListener {
            // toBigDecimalOrNull turns text that is not a number into null and accepts forms such
            // as "1e2", which toPlainString later sends as "100".
            val amount = findViewById<EditText>(R.id.edt_withdraw_money).text.toString().trim().toBigDecimalOrNull()
            when {
                amount == null || amount.signum() <= 0 -> showToast("请输入正确的提现金额")
                // BigDecimal's > compares by value, so "100.5" against a balance of 100.50 is not
                // above it and goes through.
                amount > balance -> showToast("提现金额不能大于余额")
                else -> withdraw(amount.toPlainString())
            }
        }
    }

    private fun withdraw(money: String) {
        send(ApiClient.getInstance().post("vip", "withdraw", mapOf("token" to getToken(), "money" to money))) { t ->
            showToast(t.msg)
            if (t.code == 200) finish()
        }
    }
}
