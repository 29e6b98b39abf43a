/*
 * Lets the user confirm an order for the lines passed in the "list" extra. It lists the lines,
 * shows their total, manages delivery addresses in place and submits the order. initView reads the
 * lines and computes the total once, then loadAddresses fetches the address list. Each default,
 * delete, add or edit goes through post, which reloads the list only on success. As a result,
 * addressAdapter.data holds the last successful server reply. submit picks its address from that
 * data and sends the lines as JSON with the token.
 */
package com.example.jinhaigang.classif.activity

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.example.jinhaigang.R
import com.example.jinhaigang.common.showLoadingDialog
import com.example.jinhaigang.classif.adapter.AddressListAdapter
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.TextRowAdapter
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.common.send
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.model.AddresBean
import com.example.jinhaigang.model.PlaceOrderBean
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.util.BigDecimalUtils
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import com.google.gson.Gson
import io.reactivex.disposables.Disposable
import java.math.BigDecimal

/**
 * Settlement of the lines of the "list" extra: their total, the delivery address (the default
 * one of the user's addresses) and the order, sent with "special_order" when given.
 */
class OrderSettlementActivity : BaseActivity() {
    private val addressAdapter = AddressListAdapter(R.layout.item_address_list)
    /**
     * The row title is the product title. The second line reads spec, price and quantity, e.g.
     * "Large  ￥3.5 × 2". A null title or spec shows as empty text.
     */
    private val goodsAdapter = TextRowAdapter<PlaceOrderBean>({ it.pro_title ?: "" }, { "${it.guige_name ?: ""}  ￥${it.price} × ${it.num}" })
    /**
     * Kept as a field so submit serialises exactly the lines that were listed and totalled.
     */
    private var lines: List<PlaceOrderBean> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_settlement)
    }

    override fun initView() {
        findViewById<ImageView>(R.id.img_head_left).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_head_title).text = "确认订单"
        lines = intent.getParcelableArrayListExtra<PlaceOrderBean>("list") ?: arrayListOf()
        val addressList = findViewById<RecyclerView>(R.id.rv_settlement_address)
        addressList.layoutManager = LinearLayoutManager(this)
        addressList.adapter = addressAdapter
        val goodsList = findViewById<RecyclerView>(R.id.rv_settlement_goods)
        goodsList.layoutManager = LinearLayoutManager(this)
        goodsList.adapter = goodsAdapter
        goodsAdapter.setData(lines)
        // Each line's price times its quantity comes from BigDecimalUtils.mul with a scale
        // argument of 2. The products are summed as BigDecimal, so 3.5 × 2 plus 1.2 × 1 adds up to
        // 8.2 in value. An empty list totals zero.
        val total = lines.fold(BigDecimal.ZERO) { sum, line -> sum + BigDecimal(BigDecimalUtils.mul(line.price, line.num.toString(), 2)) }
        findViewById<TextView>(R.id.tv_settlement_total).text = "合计：￥" + total.toPlainString()
        // Fetched after the views exist; submit depends on this data because it reads
        // addressAdapter.data.
        loadAddresses()
    }

    override fun setListeners() {
        addressAdapter.setOnMoRenClick { post("moren", mapOf("id" to it.id)) { loadAddresses() } }
        addressAdapter.setOnDelClick { post("del", mapOf("id" to it.id)) { loadAddresses() } }
        addressAdapter.setOnEditClick { showAddressForm(it) }
        findViewById<TextView>(R.id.tv_settlement_address_add).setOnClickListener { showAddressForm(null) }
        findViewById<TextView>(R.id.tv_settlement_submit).setOnClickListener { submit() }
    }

    private fun loadAddresses() {
        val dialog = showLoadingDialog()
        ApiClient.getInstance().get("address", "list", mapOf("token" to getToken()))
            .compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<List<AddresBean>>>(this, dialog) {
                override fun onSubscribe(d: Disposable) {
                    // Adding the request to the screen's disposables means BaseActivity's
                    // onDestroy clears it if the screen closes before the reply.
                    disposables.add(d)
                }

                override fun onFailure(message: String) {
                    showToast(message)
                }

                override fun onSuccess(t: BaseResultBean<List<AddresBean>>) {
                    // Any code other than 200 leaves the current list on screen and only shows the
                    // server's message.
                    if (t.code == 200) addressAdapter.setData(t.data) else showToast(t.msg)
                }
            })
    }

    /** Adds an address, or edits the given one. */
    private fun showAddressForm(address: AddresBean?) {
        val form = View.inflate(this, R.layout.dialog_address, null)
        val fields = listOf(R.id.edt_address_name, R.id.edt_address_tel, R.id.edt_address_city, R.id.edt_address_cityxx)
            .map { form.findViewById<EditText>(it) }
        // The four values fill the fields in the order of the id list above: name, tel, city,
        // cityxx.
        if (address != null) listOf(address.name, address.tel, address.city, address.cityxx).forEachIndexed { i, v -> fields[i].setText(v) }
        AlertDialog.Builder(this)
            .setTitle(if (address == null) "新增地址" else "编辑地址")
            .setView(form)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val values = fields.map { it.text.toString().trim() }
                // Fields are compared after trimming, so a field holding only spaces counts as
                // empty and nothing is sent.
                if (values.any { it.isEmpty() }) {
                    showToast("请填写完整的地址信息")
                    return@setPositiveButton
                }
                val params = mutableMapOf<String, Any>("name" to values[0], "tel" to values[1], "city" to values[2], "cityxx" to values[3])
                // The id is what makes this an edit of an existing address; a new address carries
                // none and goes to "add".
                if (address != null) params["id"] = address.id
                post(if (address == null) "add" else "edit", params) { loadAddresses() }
            }
            .show()
    }

    private fun submit() {
        // Prefers the address with iszhu == 1. If none is flagged it takes the first address. With
        // an empty list it stops below without sending anything.
        val address = addressAdapter.data.firstOrNull { it.iszhu == 1 } ?: addressAdapter.data.firstOrNull()
        if (address == null) {
            showToast("请先添加收货地址")
            return
        }
        // All the lines go in one parameter, "goods", as a single JSON string.
        val params = mutableMapOf<String, Any>("token" to getToken(), "address_id" to address.id, "goods" to Gson().toJson(lines))
        // special_order is sent only when the extra is present.
        intent.getStringExtra("special_order")?.let { params["special_order"] = it }
        send(ApiClient.getInstance().post("order", "add", params)) { t ->
            showToast(t.msg)
            // The screen closes only on code 200. Otherwise the message is shown and the user
            // stays on the screen.
            if (t.code == 200) finish()
        }
    }

    private fun post(action: String, params: Map<String, Any>, onDone: () -> Unit) {
        // Adds the token to every address call. params + pair builds a new map, so the caller's
        // map is left as it was.
        send(ApiClient.getInstance().post("address", action, params + ("token" to getToken()))) { t ->
            if (t.code == 200) onDone() else showToast(t.msg)
        }
    }
}
