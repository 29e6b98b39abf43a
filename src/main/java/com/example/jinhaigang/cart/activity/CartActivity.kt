/*
 * Shows a shopping cart: a list of cart rows with selection, quantity and checkout or delete
 * controls, and below it a two-column grid of recommended products with pull-to-refresh and
 * load-more. loadCart posts the token, shop id and page to "car". applyCarlist then swaps the
 * returned rows into cartItems, keeps the earlier selection by car_id, recomputes the total and
 * select-all box, and hands the products to setPageData. editCart, deleteCart and addToCart each
 * post to a "car" sub-endpoint and call loadCart again on code 200, so after a successful change
 * the screen is rebuilt from the server's data. The text of tv_cart_del ("编辑" or "完成") is the mode
 * flag that decides whether tv_cart_buy opens OrderSettlementActivity or asks to delete the
 * selected rows.
 */
package com.example.jinhaigang.cart.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.jinhaigang.ImagePagerActivity
import com.example.jinhaigang.R
import com.example.jinhaigang.cart.adapter.CartAdapter
import com.example.jinhaigang.cart.adapter.HotListAdpter
import com.example.jinhaigang.classif.activity.OrderSettlementActivity
import com.example.jinhaigang.classif.activity.ProductDetailsActivity
import com.example.jinhaigang.classif.adapter.ProductDetailsDailogAdapter
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.getShopId
import com.example.jinhaigang.common.getShopName
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.common.isLoggedIn
import com.example.jinhaigang.common.startActivity
import com.example.jinhaigang.common.showLoadingDialog
import com.example.jinhaigang.common.setPageData
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.login.LoginActivity
import com.example.jinhaigang.model.CarBean
import com.example.jinhaigang.model.CarlistBean
import com.example.jinhaigang.model.Guige
import com.example.jinhaigang.model.PlaceOrderBean
import com.example.jinhaigang.model.ProductBean
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.util.BigDecimalUtils
import com.example.jinhaigang.util.DialogHelper
import com.example.jinhaigang.util.Logger
import com.example.jinhaigang.util.dialog.NumInputDialog
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.ResultObserver
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.ui.LoadMoreScrollView
import com.example.jinhaigang.util.ui.loadImage
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.HashMap

/**
 * Keeps two mutable lists that stay bound to their adapters. Both are changed in place and handed
 * back through setData or setPageData, and are never replaced.
 */
class CartActivity : BaseActivity() {
    /**
     * Page of the product grid. Refresh resets it to 1 and load-more increments it. It is sent with
     * the cart request, and applyCarlist passes it to loadProductList.
     */
    var page = 1

    /**
     * Backing list for the recommended grid. Only the setPageData call in applyCarlist touches it,
     * together with page and productAdapter.
     */
    private val products = ArrayList<ProductBean>()

    /**
     * Rows from the last cart response. The same list object is given to adapter. Selection lives
     * in each bean's isSelected, and every total and select-all computation reads from this list.
     */
    private val cartItems = ArrayList<CarBean>()

    private val adapter by lazy { CartAdapter() }

    private val productAdapter by lazy { HotListAdpter() }

    /**
     * One instance serves every spec dialog opened from the grid. Each opening calls setData with
     * that product's guige list and replaces its item click listener.
     */
    private val gwcAdapter by lazy { ProductDetailsDailogAdapter() }

    /**
     * Only the layout is set here. Views are found and wired in initView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
    }

    /**
     * Reloads when the activity comes back to the foreground, for example from
     * ProductDetailsActivity or OrderSettlementActivity started here. Quantities and rows changed
     * elsewhere then show up.
     */
    override fun onRestart() {
        super.onRestart()
        loadCart()
    }

    /**
     * Wires every control on the screen and starts the first load. Nested scrolling is switched
     * off on both lists, so they do not scroll on their own within the page.
     */
    override fun initView() {
        findViewById<ImageView>(R.id.img_head_left).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_head_title).text = "购物车"
        findViewById<RecyclerView>(R.id.rv_cart).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_cart).adapter = adapter
        adapter.setItemVisible(R.id.rv_cart_product, false)
        findViewById<RecyclerView>(R.id.rv_cart).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.rv_cart_product).layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.rv_cart_product).adapter = productAdapter
        findViewById<RecyclerView>(R.id.rv_cart_product).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.rv_cart_product).isFocusable = false //不让recyclerView获得焦点
        // The first request uses page 1. The same request returns both the cart rows and the
        // product page, so refresh and load-more below also reload the cart rows.
        loadCart()
        findViewById<SwipeRefreshLayout>(R.id.refresh_cart_product).setOnRefreshListener {
            page = 1
            loadCart()
        }
        // page is raised before the request, so the product page requested is the next one. The
        // cart rows are fetched again with it.
        findViewById<LoadMoreScrollView>(R.id.loadM_cart_product).setOnLoadMoreListener {
            page++
            loadCart()
        }
        // Opens the product screen, passing the product's id as "ProductId".
        productAdapter.setOnItemClickListener {
            val intent = Intent()
            intent.putExtra("ProductId", it.id)
            startActivity(ProductDetailsActivity::class.java, intent)
        }
        productAdapter.onGwcClick = {
            specificationDailog(it)
        }
        // Stops at 1 with a toast, so this button never asks the server for a quantity below 1.
        // Otherwise editCart sends num − 1.
        adapter.setOnMinusClick {
            if (it.num == 1) {
                showToast("最少购买1件哦！")
            } else {
                editCart(it, "jian")
            }
        }
        // Sends num + 1. No upper limit is checked here; the server's answer decides.
        adapter.setOnAddClick {
            editCart(it, "jia")
        }
        // The dialog starts at the row's current quantity. The confirmed value is sent as an
        // absolute num, not as a step.
        adapter.setOnNumClick {
            object : NumInputDialog(this, it.num) {
                override fun onConfirm(num: Int) {
                    super.onConfirm(num)
                    editCart(it, "num", num)
                }
            }.show()
        }
        // Called after a row's selection changes. It recalculates the price total and whether
        // select-all should be ticked, reading from a copy of cartItems.
        adapter.setOnCheckedChange {
            val beanInfoList = ArrayList<CarBean>()
            beanInfoList.addAll(cartItems)
            var countSelected = 0
            var countNum = 0.0
            for (i in beanInfoList) {
                if (i.isSelected) {
                    // Each line is price × num through BigDecimalUtils.mul on decimal strings,
                    // then summed as Double, shown rounded to 2 places. For example, 19.9 × 3
                    // gives 59.7.
                    countNum = BigDecimalUtils.mul(i.price.toString(), i.num.toString(), 2).toDouble() + countNum
                    countSelected++
                }
            }
            // Select-all is ticked only when every row is selected, for example 3 of 3, and
            // unticked for 2 of 3.
            findViewById<CheckBox>(R.id.cv_cart_allNum).isChecked = countSelected == beanInfoList.size
            // Rounds to two places, e.g. a sum of 59.699999 becomes 5970 / 100.0 = 59.7. Double's
            // toString drops trailing zeros, so 59.70 shows as "59.7".
            findViewById<TextView>(R.id.tv_cart_allPrice).text = (Math.round(countNum * 100) / 100.0).toString()
        }
        // Select-all is driven by the row click, not by the checkbox itself. When unticking,
        // countNum is never added to, so the total shows 0.0.
        findViewById<LinearLayout>(R.id.lin_cart_allNum).setOnClickListener {
            // Does nothing on an empty cart, so the checkbox cannot be ticked with no rows.
            if (cartItems.size > 0) {
                var countNum = 0.0
                // The checkbox's current state picks the direction: ticked clears every row,
                // unticked selects every row and sums all of them.
                if (findViewById<CheckBox>(R.id.cv_cart_allNum).isChecked) {
                    findViewById<CheckBox>(R.id.cv_cart_allNum).isChecked = false
                    for (i in cartItems) i.isSelected = false
                } else {
                    for (i in cartItems) {
                        i.isSelected = true
                        countNum = BigDecimalUtils.mul(
                            i.price.toString(),
                            i.num.toString(),
                            2
                        ).toDouble() + countNum
                    }
                    findViewById<CheckBox>(R.id.cv_cart_allNum).isChecked = true
                }
                // Rebinds the rows so their checkboxes show the new isSelected values.
                adapter.setData(cartItems)
                findViewById<TextView>(R.id.tv_cart_allPrice).text = (Math.round(countNum * 100) / 100.0).toString()
            }
        }
        // One button serves two modes. At least one selected row is required in either mode.
        findViewById<TextView>(R.id.tv_cart_buy).setOnClickListener {
            val list = ArrayList<CarBean>()
            for (i in cartItems) if (i.isSelected) list.add(i)
            if (list.size > 0) {
                // "编辑" on tv_cart_del means checkout mode. Each selected row becomes a
                // PlaceOrderBean carrying the current shop id from getShopId.
                if (findViewById<TextView>(R.id.tv_cart_del).text == "编辑") {
                    val list2 = ArrayList<PlaceOrderBean>()
                    for (i in list) {
                        list2.add(
                            PlaceOrderBean(
                                i.proid.toString(),
                                i.num,
                                i.pro_title,
                                i.pro_pic,
                                i.guige_name,
                                i.price.toString(),
                                i.guigeid.toString(),
                                getShopId(),
                                i.is_miaosha
                            )
                        )
                    }
                    val data = Intent()
                    // The order list travels as a Parcelable list under "list".
                    data.putParcelableArrayListExtra("list", list2)
                    startActivity(OrderSettlementActivity::class.java, data)
                } else {
                    // The button labelled "确认" is the negative button and starts the delete. "取消"
                    // is the neutral button and does nothing beyond closing the dialog.
                    val dialog = android.app.AlertDialog.Builder(this)
                    dialog.setTitle("提示").setMessage("是否删除商品?").setNegativeButton("确认") { _, _ ->
                        var ids = ""
                        for (i in list) {
                            if (ids == "") ids = i.car_id.toString() else ids = "$ids,${i.car_id}"
                        }
                        deleteCart(ids)
                    }.setNeutralButton("取消", CancelClickListener).show()
                }
            } else {
                showToast("您还没有选择商品哦")
            }
        }
    }

    /**
     * A no-op handler. AlertDialog closes itself when a button is pressed, so nothing else is
     * needed.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    /**
     * Loads cart rows and recommended products for the current token and shop. The subscription is
     * registered in disposables.
     */
    private fun loadCart() {
        val dialog = showLoadingDialog()
        // Both the cart rows and the recommended products depend on dianpuid, and the products
        // also depend on page.
        val map = HashMap<String, String>()
        map["token"] = getToken()
        map["dianpuid"] = getShopId()
        map["page"] = page.toString()
        ApiClient.getInstance().post("car", map).compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<CarlistBean>>(this, dialog) {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(data: BaseResultBean<CarlistBean>) {
                    Logger.log(data.toString())
                    // Only code 200 counts as success. Any other code shows the server's msg and
                    // leaves the screen as it was.
                    if (data.code == 200) {
                        applyCarlist(data.data)
                    } else this@CartActivity.showToast(data.msg)
                }

                override fun onFailure(msg: String) {
                    this@CartActivity.showToast(msg)
                }
            })
    }

    /**
     * Replaces the cart rows with a fresh response while keeping the user's selection. It then
     * updates empty-state views, totals, the edit-mode toggle and the product grid.
     */
    private fun applyCarlist(data: CarlistBean) {
        val carList = data.carlist
        // Must run before cartItems is cleared, because it reads the old selection. A new row is
        // selected when an old row with the same car_id was selected. For example, with 5 and 9
        // selected and a response of 5, 9 and 12, rows 5 and 9 stay selected and 12 does not.
        carList.forEach {
            for (i in cartItems) {
                if (i.isSelected && i.car_id == it.car_id) {
                    it.isSelected = true
                }
            }
        }
        // Clears and refills the same list, so adapter and the click handlers keep one shared
        // list.
        cartItems.clear()
        cartItems.addAll(carList)
        adapter.setData(cartItems)
        // A non-empty cart shows the shop name, the rows and the bottom bar. An empty one shows
        // only the no-data layout.
        if (cartItems.size > 0) {
            findViewById<TextView>(R.id.tv_cart_shopName).text = getShopName()
            findViewById<LinearLayout>(R.id.lin_cart_data).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lin_cart_bottom).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lin_cart_noData).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.lin_cart_data).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lin_cart_bottom).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lin_cart_noData).visibility =
                View.VISIBLE
        }
        // Same total and select-all rule as the checked-change handler, applied to the refreshed
        // rows.
        if (cartItems.size > 0) {
            var countNum = 0.0
            var countSelected = 0
            for (i in cartItems) {
                if (i.isSelected) {
                    countNum = BigDecimalUtils.mul(i.price.toString(), i.num.toString(), 2).toDouble() + countNum
                    countSelected++
                }
            }
            findViewById<TextView>(R.id.tv_cart_allPrice).text = (Math.round(countNum * 100) / 100.0).toString()
            findViewById<CheckBox>(R.id.cv_cart_allNum).isChecked = countSelected == cartItems.size
        } else {
            findViewById<CheckBox>(R.id.cv_cart_allNum).isChecked = false
            findViewById<TextView>(R.id.tv_cart_allPrice).text = "0.0"
            // An empty cart goes back to checkout mode: "结算", "编辑" and the total shown.
            findViewById<TextView>(R.id.tv_cart_buy).text = "结算"
            findViewById<TextView>(R.id.tv_cart_del).text = "编辑"
            findViewById<TextView>(R.id.tv_cart_allPrice).visibility = View.VISIBLE
        }
        // The handler is set again on every load. Each tap flips the mode: "完成" with "删除" hides
        // the total for delete mode, and "编辑" with "结算" brings checkout back.
        findViewById<TextView>(R.id.tv_cart_del).setOnClickListener {
            if (findViewById<TextView>(R.id.tv_cart_del).text == "编辑") {
                findViewById<TextView>(R.id.tv_cart_del).text = "完成"
                findViewById<TextView>(R.id.tv_cart_buy).text = "删除"
                findViewById<TextView>(R.id.tv_cart_allPrice).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tv_cart_del).text = "编辑"
                findViewById<TextView>(R.id.tv_cart_buy).text = "结算"
                findViewById<TextView>(R.id.tv_cart_allPrice).visibility = View.VISIBLE
            }
        }
        // The product list, its adapter, the refresh and load-more views and the no-data view are
        // all handed over together with page.
        setPageData(
            page,
            findViewById(R.id.refresh_cart_product),
            findViewById(R.id.rel_cart_product_noData),
            data.product,
            products,
            productAdapter,
            loadMoreView = findViewById(R.id.loadM_cart_product)
        )
    }

    /**
     * Changes one row's quantity on the server. type picks the value: "jia" sends num + 1, "jian"
     * sends num − 1, and "num" sends n. For example, a row with num 3 sends "4" for "jia". For any
     * other type no num is put in the map.
     */
    private fun editCart(data: CarBean, type: String, n: Int = 0) {
        val dialog = showLoadingDialog()
        val map = HashMap<String, String>()
        map["token"] = getToken()
        map["car_id"] = data.car_id.toString()
        when (type) {
            "jia" -> map["num"] = (data.num + 1).toString()
            "jian" -> map["num"] = (data.num - 1).toString()
            "num" -> map["num"] = n.toString()
        }
        // The local bean is not changed. On success loadCart fetches the rows again, so the shown
        // quantity is the server's.
        ApiClient.getInstance().post("car", "caredit", map)
            .compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<String>>(this, dialog) {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(data: BaseResultBean<String>) {
                    Logger.log(data.toString())
                    if (data.code == 200) {
                        loadCart()
                    } else this@CartActivity.showToast(data.msg)
                }

                override fun onFailure(msg: String) {
                    this@CartActivity.showToast(msg)
                }
            })
    }

    /**
     * data is the comma-joined car_id string built by the buy button. One request deletes all the
     * selected rows.
     */
    private fun deleteCart(data: String) {
        val dialog = showLoadingDialog()
        val map = HashMap<String, String>()
        map["token"] = getToken()
        map["car_id"] = data
        ApiClient.getInstance().post("car", "cardel", map)
            .compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<String>>(this, dialog) {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(data: BaseResultBean<String>) {
                    Logger.log(data.toString())
                    // The reload that follows drops the deleted rows. If none are left,
                    // applyCarlist switches back to checkout mode.
                    if (data.code == 200) {
                        this@CartActivity.showToast(data.msg)
                        loadCart()
                    } else this@CartActivity.showToast(data.msg)
                }

                override fun onFailure(msg: String) {
                    this@CartActivity.showToast(msg)
                }
            })
    }

    /**
     * Opens a bottom dialog for picking a guige and quantity of a grid product, then adding it to
     * the cart.
     */
    private fun specificationDailog(data: ProductBean) {
        // The dialog is shown before its window gets the content view and layout parameters.
        val dialog = AlertDialog.Builder(this, R.style.AppTheme).create()
        val view = View.inflate(this, R.layout.dialog_product_details, null)
        val window = dialog.window!!
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.AnimationPicker)
        dialog.setCanceledOnTouchOutside(true)
        DialogHelper.setup(dialog)
        dialog.show()
        window.setContentView(view)
        val layoutParams = window.getAttributes()
        // Full width at the bottom, with the height of the content.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Assigning flags replaces the window's earlier flags with only FLAG_DIM_BEHIND. dimAmount
        // 0.5 darkens the screen behind the dialog by half.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        layoutParams.dimAmount = 0.5f
        window.setAttributes(layoutParams)
        view.findViewById<RecyclerView>(R.id.rv_dialog_product_details).layoutManager = GridLayoutManager(this, 3)
        view.findViewById<RecyclerView>(R.id.rv_dialog_product_details).adapter = gwcAdapter
        gwcAdapter.setRecyclerView(view.findViewById(R.id.rv_dialog_product_details))
        gwcAdapter.setData(data.guige)
        view.findViewById<ImageView>(R.id.img_dialog_product_details_img).loadImage(data.pro_pic)
        // Starts from the product's own picture, price and stock. The loop below overwrites them
        // with any guige already marked selected.
        view.findViewById<TextView>(R.id.tv_dialog_product_details_price).text = "￥" + data.pro_price
        view.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text = "库存：" + data.pro_kucun + "件"//置入库存
        // Tracks the picture currently shown, so a tap on the image opens that same picture in
        // ImagePagerActivity. Guige clicks update it, because the lambdas capture this var.
        var imageUrl: String? = data.pro_pic
        // Every selected guige is applied in turn, so if several are marked, the last one wins.
        // Each field falls back to the product's value when the guige's value is null or empty.
        for (i in data.guige) {//置入图片
            if (i.isSelected) {
                if (!i.skuimg.isNullOrEmpty()) {//置入图片
                    view.findViewById<ImageView>(R.id.img_dialog_product_details_img).loadImage(i.skuimg)
                    imageUrl = i.skuimg
                } else {
                    view.findViewById<ImageView>(R.id.img_dialog_product_details_img).loadImage(data.pro_pic)
                    imageUrl = data.pro_pic
                }
                if (!i.skuprice.isNullOrEmpty()) {//置入价格
                    view.findViewById<TextView>(R.id.tv_dialog_product_details_price).text = "￥" + i.skuprice
                } else {//初始不变
                    view.findViewById<TextView>(R.id.tv_dialog_product_details_price).text = "￥" + data.pro_price
                }
                if (!i.skukucun.isNullOrEmpty()) {//置入库存
                    view.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                        "库存：" + i.skukucun + "件"
                } else {//初始不变
                    view.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                        "库存：" + data.pro_kucun + "件"
                }
                view.findViewById<TextView>(R.id.tv_dialog_product_details_guige).text = "已选：" + i.skuname
            }
        }
        view.findViewById<ImageView>(R.id.img_dialog_product_details_img).setOnClickListener {
            val intent = Intent()
            val list = ArrayList<String?>()
            list.add(imageUrl)
            // ImagePagerActivity receives a one-element list under "image_urls".
            intent.putExtra("image_urls", ArrayList(list))
            startActivity(ImagePagerActivity::class.java, intent)
        }
        // The count is read back from the text field on every tap, so typed values are respected.
        // Text that is not a number counts as 1. For example, "abc" followed by plus shows 2, and
        // "1" followed by minus stays 1.
        var num = 1
        view.findViewById<TextView>(R.id.tv_dialog_product_details_jian).setOnClickListener {
            num = view.findViewById<TextView>(R.id.tv_dialog_product_details_num).text.toString().toIntOrNull() ?: 1
            if (num > 1) num -= 1 else num = 1
            view.findViewById<TextView>(R.id.tv_dialog_product_details_num)
                .setText(Editable.Factory.getInstance().newEditable(num.toString()))
        }
        view.findViewById<TextView>(R.id.tv_dialog_product_details_jia).setOnClickListener {
            num = view.findViewById<TextView>(R.id.tv_dialog_product_details_num).text.toString().toIntOrNull() ?: 1
            num += 1
            view.findViewById<TextView>(R.id.tv_dialog_product_details_num)
                .setText(Editable.Factory.getInstance().newEditable(num.toString()))
        }
        // Applies the tapped guige with the same null-or-empty fallbacks as the preselection loop.
        gwcAdapter.setOnItemClickListener {
            if (!it.skuimg.isNullOrEmpty()) {//置入图片
                view.findViewById<ImageView>(R.id.img_dialog_product_details_img).loadImage(it.skuimg)
                imageUrl = it.skuimg
            } else {
                view.findViewById<ImageView>(R.id.img_dialog_product_details_img).loadImage(data.pro_pic)
                imageUrl = data.pro_pic
            }
            if (!it.skuprice.isNullOrEmpty()) {//置入价格
                view.findViewById<TextView>(R.id.tv_dialog_product_details_price).text = "￥" + it.skuprice
            } else {//初始不变
                view.findViewById<TextView>(R.id.tv_dialog_product_details_price).text = "￥" + data.pro_price
            }
            if (!it.skukucun.isNullOrEmpty()) {//置入库存
                view.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                    "库存：" + it.skukucun + "件"
            } else {//初始不变
                view.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                    "库存：" + data.pro_kucun + "件"
            }
            view.findViewById<TextView>(R.id.tv_dialog_product_details_guige).text = "已选：" + it.skuname
        }
        view.findViewById<ImageView>(R.id.img_dialog_product_details_x).setOnClickListener {
            dialog.dismiss()
        }
        // Needs a selected guige, otherwise a toast is shown. A logged-out user is sent to
        // LoginActivity. A logged-in user's request goes out only when the guige has a skulistid.
        view.findViewById<TextView>(R.id.tv_dialog_product_details_gwc).setOnClickListener {
            num = view.findViewById<TextView>(R.id.tv_dialog_product_details_num).text.toString().toIntOrNull() ?: 1
            if (gwcAdapter.selectedGuige != null) {
                if (isLoggedIn()) {
                    if (gwcAdapter.selectedGuige!!.skulistid != null) {
                        addToCart(data, gwcAdapter.selectedGuige!!, num)
                    }
                } else {
                    showToast("该功能需登录使用哦！")
                    startActivity(LoginActivity::class.java)
                }
                // The dialog closes whether or not a request went out, as long as a guige was
                // selected.
                dialog.dismiss()
            } else showToast("还未选择规格哦！")
        }
        // The buy button is hidden, so this dialog can only add to the cart.
        view.findViewById<TextView>(R.id.tv_dialog_product_details_buy).visibility = View.GONE
    }

    /**
     * The price sent is the guige's skuprice (the product's price when it has none) and guigeid is
     * its skulistid. The shop id goes under "merchant". The response msg is shown whatever the code.
     */
    private fun addToCart(data: ProductBean, guigeBean: Guige, num: Int) {
        val dialog = showLoadingDialog()
        val map = HashMap<String, String>()
        map["token"] = getToken()
        map["merchant"] = getShopId()
        map["proid"] = data.id.toString()
        map["guigeid"] = guigeBean.skulistid
        map["num"] = num.toString()
        // isNullOrEmpty treats both null and "" as missing.
        map["price"] = if (guigeBean.skuprice.isNullOrEmpty()) data.pro_price else guigeBean.skuprice
        ApiClient.getInstance().post("car", "caradd", map)
            .compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<String>>(this, dialog) {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(data: BaseResultBean<String>) {
                    Logger.log(data.toString())
                    // On success the cart reloads with the current page, so the new row appears,
                    // and the product grid is refreshed with it.
                    if (data.code == 200) {
                        this@CartActivity.showToast(data.msg)
                        loadCart()
                    } else this@CartActivity.showToast(data.msg)
                }

                override fun onFailure(msg: String) {
                    this@CartActivity.showToast(msg)
                }
            })
    }
}
