/*
 * Shows the shopping cart for the current shop above a paged grid of products. The user can change
 * quantities, select lines, check out, delete lines, or add a grid product after choosing a guige
 * in a bottom dialog. Each successful server change (quantity, delete, add) calls loadCart again,
 * so renderCart redraws the screen from a fresh server list. Selection lives in the isSelected
 * flags of the CarBean objects in cartItems; renderCart carries them over by car_id, and the
 * total, select-all and buy handlers read them. Loads start from onResume and setUserVisibleHint,
 * gated by initialized and refreshPending.
 */
package com.example.jinhaigang.cart

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.jinhaigang.ImagePagerActivity
import com.example.jinhaigang.MainActivity
import com.example.jinhaigang.R
import com.example.jinhaigang.cart.adapter.CartAdapter
import com.example.jinhaigang.cart.adapter.HotListAdpter
import com.example.jinhaigang.classif.activity.OrderSettlementActivity
import com.example.jinhaigang.classif.activity.ProductDetailsActivity
import com.example.jinhaigang.classif.adapter.ProductDetailsDailogAdapter
import com.example.jinhaigang.common.BaseFragment
import com.example.jinhaigang.common.getShopId
import com.example.jinhaigang.common.getShopName
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.common.isLoggedIn
import com.example.jinhaigang.common.startActivity
import com.example.jinhaigang.common.setPageData
import com.example.jinhaigang.common.showLoadingDialog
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
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import com.example.jinhaigang.util.ui.LoadMoreScrollView
import com.example.jinhaigang.util.ui.loadImage
import com.google.android.flexbox.FlexboxLayoutManager
import io.reactivex.disposables.Disposable
import java.util.ArrayList

class CartFragment : BaseFragment() {

    /**
     * Set by initView. setUserVisibleHint only loads once this is true, so a visibility change
     * that arrives before the views exist does not touch them.
     */
    private var initialized = false
    /**
     * Starts true so the first onResume loads the cart. setUserVisibleHint clears it while the
     * fragment is hidden, so a resume during that time skips the request.
     */
    private var refreshPending = true
    /**
     * Page number sent with each car request and passed to setPageData. Pull-to-refresh resets it
     * to 1 and load-more increments it, but the cart lines are replaced on every response whatever
     * the page.
     */
    var page = 1
    /**
     * Backing list for the product grid, handed to setPageData together with hotListAdapter.
     */
    private val products = ArrayList<ProductBean>()
    /**
     * Cart lines from the last render. The adapter gets this same list, and the selection flags on
     * its CarBean objects are what the total, select-all and buy handlers read.
     */
    private val cartItems = ArrayList<CarBean>()
    private val cartAdapter by lazy { CartAdapter() }
    private val hotListAdapter by lazy { HotListAdpter() }
    /**
     * One instance serves every guige dialog this fragment opens; each dialog rebinds its data and
     * item listener.
     */
    private val productDetailsAdapter by lazy { ProductDetailsDailogAdapter() }

    /**
     * Requests the cart for the logged-in user and current shop. On code 200 the data goes to
     * renderCart; any other code or a failure shows a toast and leaves the screen as it was.
     */
    private fun loadCart() {
        val loadingDialog = showLoadingDialog()
        val formData = hashMapOf(
            "token" to getToken(),
            "dianpuid" to getShopId(),
            "page" to page.toString()
        )
        ApiClient.getInstance().post("car", formData)
            .compose(LoadingTransformer.create(loadingDialog))
            .subscribe(object : ResultObserver<BaseResultBean<CarlistBean>>(activity, loadingDialog) {
                override fun onSubscribe(disposable: Disposable) {
                    // Tracked with the fragment's other subscriptions through
                    // disposables.
                    disposables.add(disposable)
                }

                override fun onFailure(s: String) {
                    showToast(s)
                }

                override fun onSuccess(bean: BaseResultBean<CarlistBean>) {
                    Logger.log(bean.toString())
                    if (bean.code == 200) {
                        renderCart(bean.data)
                    } else {
                        showToast(bean.msg)
                    }
                }
            })
    }

    /**
     * Wires both lists and every cart control once the view exists. It also marks the fragment
     * initialized so that later visibility changes may start loads.
     */
    override fun initView() {
        initialized = true
        view!!.findViewById<RecyclerView>(R.id.rv_cart).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.rv_cart).adapter = cartAdapter
        cartAdapter.setItemVisible(R.id.minimumLimitTips, false)
        // Turns off the cart list's own nested scrolling, leaving scrolling to the enclosing
        // layout; the product grid below does the same.
        view!!.findViewById<RecyclerView>(R.id.rv_cart).isNestedScrollingEnabled = false
        view!!.findViewById<RecyclerView>(R.id.rv_cart_product).layoutManager = GridLayoutManager(activity, 2)
        view!!.findViewById<RecyclerView>(R.id.rv_cart_product).adapter = hotListAdapter
        view!!.findViewById<RecyclerView>(R.id.rv_cart_product).isNestedScrollingEnabled = false
        view!!.findViewById<RecyclerView>(R.id.rv_cart_product).isFocusable = false
        // Pull-to-refresh starts again from page 1, while the scroll view's load-more asks for the
        // next page; both go through loadCart.
        view!!.findViewById<SwipeRefreshLayout>(R.id.refresh_cart_product).setOnRefreshListener {
            page = 1
            loadCart()
        }
        view!!.findViewById<LoadMoreScrollView>(R.id.loadM_cart_product).setOnLoadMoreListener {
            page++
            loadCart()
        }

        // Opens ProductDetailsActivity with the tapped product's id under "ProductId".
        hotListAdapter.setOnItemClickListener { productBean ->
            val intent = Intent()
            intent.putExtra("ProductId", productBean.id)
            startActivity(ProductDetailsActivity::class.java, intent)
        }
        // The grid's cart button opens the guige dialog instead of adding at once, because that
        // dialog only adds once a guige is selected.
        hotListAdapter.onGwcClick = { productBean ->
            showSpecificationDialog(productBean)
        }


        // A line at 1 is not decreased: only the toast is shown and no request is made. Any other
        // num goes to the server as num − 1, e.g. 4 → 3.
        cartAdapter.setOnMinusClick { carBean ->
            if (carBean.num == 1) {
                showToast("最少购买1件哦！")
            } else {
                updateCarNum(carBean, "jian")
            }
        }

        cartAdapter.setOnAddClick { carBean ->
            updateCarNum(carBean, "jia")
        }

        // Opens NumInputDialog seeded with the current num. The confirmed value is sent as an
        // absolute quantity rather than a step.
        cartAdapter.setOnNumClick { carBean ->
            object : NumInputDialog(activity, carBean.num) {

                override fun onConfirm(num: Int) {
                    super.onConfirm(num)
                    updateCarNum(carBean, "num", num)
                }
            }.show()
        }
        // Recomputes the total from selected lines. Each price × num is rounded to 2 places, then
        // summed as Double and shown rounded to 2 places, e.g. 12.5 × 3 → 37.50 → shown as "37.5".
        cartAdapter.setOnCheckedChange {
            val temp = ArrayList<CarBean>()
            temp.addAll(cartItems)
            var num = 0.00
            var count = 0
            for (i in temp) {
                if (i.isSelected) {
                    val price = BigDecimalUtils.mul(
                        i.price.toString(),
                        i.num.toString(), 2
                    )
                    num += price.toDouble()
                    count++
                }
            }
            // The select-all box is checked only when every line is selected. With no lines both
            // counts are 0, so it ends up checked.
            view!!.findViewById<CheckBox>(R.id.cv_cart_allNum).isChecked = count == temp.size
            view!!.findViewById<TextView>(R.id.tv_cart_allPrice).text =
                (Math.round(num * 100) / 100.0).toString()

        }
        // Toggles every line together. Unchecking clears all flags and leaves num at 0, so the
        // total shows "0.0". Checking selects all lines and totals each price × num, e.g. 2.5 × 2
        // plus 10 × 1 gives "15.0".
        view!!.findViewById<LinearLayout>(R.id.lin_cart_allNum).setOnClickListener {
            if (cartItems.size > 0) {
                var num = 0.00
                if (view!!.findViewById<CheckBox>(R.id.cv_cart_allNum).isChecked) {
                    view!!.findViewById<CheckBox>(R.id.cv_cart_allNum).isChecked = false
                    for (i in cartItems) {
                        i.isSelected = false
                    }
                } else {
                    for (i in cartItems) {
                        i.isSelected = true
                        val price = BigDecimalUtils.mul(
                            i.price.toString(),
                            i.num.toString(), 2
                        )
                        num += price.toDouble()
                    }
                    view!!.findViewById<CheckBox>(R.id.cv_cart_allNum).isChecked = true
                }
                // Rebinds the adapter with the same list so the row checkboxes reflect the new
                // flags.
                cartAdapter.setData(cartItems)
                view!!.findViewById<TextView>(R.id.tv_cart_allPrice).text =
                    (Math.round(num * 100) / 100.0).toString()
            }
        }
        // Collects the selected lines, then acts by mode: while tv_cart_del reads 编辑 it settles
        // the order, otherwise it asks to delete them. With nothing selected only a toast is
        // shown.
        view!!.findViewById<TextView>(R.id.tv_cart_buy).setOnClickListener {
            val temp = ArrayList<CarBean>()
            for (i in cartItems) {
                if (i.isSelected) {
                    temp.add(i)
                }
            }
            if (temp.size > 0) {
                if (view!!.findViewById<TextView>(R.id.tv_cart_del).text == "编辑") {
                    val placeOrderList: ArrayList<PlaceOrderBean> = ArrayList<PlaceOrderBean>()
                    for (i in temp) {
                        // Each selected line becomes a PlaceOrderBean carrying the current shop
                        // id. The list goes to OrderSettlementActivity as parcelables under
                        // "list".
                        val placeOrderBean = PlaceOrderBean(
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
                        placeOrderList.add(placeOrderBean)
                    }
                    val intent = Intent()
                    intent.putParcelableArrayListExtra("list", placeOrderList)
                    startActivity(OrderSettlementActivity::class.java, intent)
                } else {
                    // The negative-position button labelled 确认 runs the deletion; the neutral 取消
                    // button only closes the dialog.
                    AlertDialog.Builder(activity!!)
                        .setTitle("提示")
                        .setMessage("是否删除商品?")
                        .setNegativeButton("确认") { _, _ ->
                            var carids = ""
                            // Joins the car_ids with commas, with none before the first, e.g. ids
                            // 3, 8 and 15 give "3,8,15", sent as one car_id field.
                            for (i in temp) {
                                if (carids == "") {
                                    carids = i.car_id.toString()
                                } else {
                                    carids = carids + "," + i.car_id.toString()
                                }
                            }
                            deleteCar(carids)
                        }
                        .setNeutralButton("取消") { _, _ -> }
                        .show()
                }
            } else {
                showToast("您还没有选择商品哦")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cart, container, false)
    }

    /**
     * Reloads on every resume unless setUserVisibleHint has marked the fragment hidden.
     */
    override fun onResume() {
        super.onResume()
        if (refreshPending) {
            loadCart()
        }
    }

    /**
     * Becoming visible after initView reloads at once and re-arms refreshPending. Becoming hidden
     * clears it, so later resumes do not load.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (userVisibleHint) {
            if (initialized) {
                refreshPending = true
                loadCart()
            }
        } else {
            refreshPending = false
        }
    }

    /**
     * Replaces the cart lines with the server list and redraws the cart, the totals and the
     * product grid. When not logged in, the cart panels are hidden and the empty view is shown,
     * but the product grid is still filled.
     */
    private fun renderCart(carlistBean: CarlistBean) {
        if (isLoggedIn()) {
            val items = carlistBean.carlist
            for (item in cartItems) {
                for (i in items) {
                    if (item.isSelected && item.car_id == i.car_id) {
                        i.isSelected = true
                    }
                }
            }
            cartItems.clear()
            cartItems.addAll(items)
            cartAdapter.setData(cartItems)
            // Shows the cart panels only when lines exist; otherwise the empty view replaces them.
            if (cartItems.size > 0) {
                view!!.findViewById<TextView>(R.id.tv_cart_shopName).text = getShopName()
                view!!.findViewById<LinearLayout>(R.id.lin_cart_data).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.lin_cart_bottom).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.lin_cart_noData).visibility = View.GONE
            } else {
                view!!.findViewById<LinearLayout>(R.id.lin_cart_data).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.lin_cart_bottom).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.lin_cart_noData).visibility = View.VISIBLE
            }
            // Same total rule as the checked-change listener, recomputed because the new list may
            // bring different prices, quantities or lines.
            if (cartItems.size > 0) {
                var num = 0.00
                var count = 0
                for (i in cartItems) {
                    if (i.isSelected) {
                        val price = BigDecimalUtils.mul(
                            i.price.toString(),
                            i.num.toString(), 2
                        )
                        num += price.toDouble()
                        count++
                    }
                }
                view!!.findViewById<TextView>(R.id.tv_cart_allPrice).text = (Math.round(num * 100) / 100.0).toString()
                view!!.findViewById<CheckBox>(R.id.cv_cart_allNum).isChecked = count == cartItems.size
            } else {
                view!!.findViewById<CheckBox>(R.id.cv_cart_allNum).isChecked = false
                view!!.findViewById<TextView>(R.id.tv_cart_allPrice).text = "0.0"
                // An empty cart goes back to checkout mode, with the total shown.
                view!!.findViewById<TextView>(R.id.tv_cart_buy).text = "结算"
                view!!.findViewById<TextView>(R.id.tv_cart_del).text = "编辑"
                view!!.findViewById<TextView>(R.id.tv_cart_allPrice).visibility = View.VISIBLE
            }

            // Set again on every logged-in render, replacing the previous listener. The labels
            // switch between settle mode (编辑/结算, total visible) and delete mode (完成/删除, total
            // hidden), and the buy handler reads this state back.
            view!!.findViewById<TextView>(R.id.tv_cart_del).setOnClickListener {
                if (view!!.findViewById<TextView>(R.id.tv_cart_del).text == "编辑") {
                    view!!.findViewById<TextView>(R.id.tv_cart_del).text = "完成"
                    view!!.findViewById<TextView>(R.id.tv_cart_buy).text = "删除"
                    view!!.findViewById<TextView>(R.id.tv_cart_allPrice).visibility = View.GONE
                } else {
                    view!!.findViewById<TextView>(R.id.tv_cart_del).text = "编辑"
                    view!!.findViewById<TextView>(R.id.tv_cart_buy).text = "结算"
                    view!!.findViewById<TextView>(R.id.tv_cart_allPrice).visibility = View.VISIBLE
                }
            }
        } else {
            view!!.findViewById<LinearLayout>(R.id.lin_cart_data).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.lin_cart_bottom).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.lin_cart_noData).visibility = View.VISIBLE
        }
        // The product grid is paged through setPageData, which gets the current page, the refresh
        // and load-more views, and the grid's own empty view.
        setPageData(
            page,
            view!!.findViewById(R.id.refresh_cart_product),
            view!!.findViewById(R.id.rel_cart_product_noData),
            carlistBean.product,
            products,
            hotListAdapter,
            loadMoreView = view!!.findViewById(R.id.loadM_cart_product)
        )


    }

    /**
     * Sends a new quantity for one line: "jia" sends num + 1, "jian" sends num − 1 and "num" sends
     * the given num; any other type sends no num. The local CarBean is not changed. A successful
     * reply reloads the cart, which then shows the new quantity.
     */
    private fun updateCarNum(carBean: CarBean, type: String, num: Int = 0) {
        val loadingDialog = showLoadingDialog()
        val formData = hashMapOf(
            "token" to getToken(),
            "car_id" to carBean.car_id.toString()
        )
        if (type == "jia") {
            formData["num"] = (carBean.num + 1).toString()
        } else if (type == "jian") {
            formData["num"] = (carBean.num - 1).toString()
        } else if (type == "num") {
            formData["num"] = num.toString()
        }
        ApiClient.getInstance().post("car", "caredit", formData)
            .compose(LoadingTransformer.create(loadingDialog))
            .subscribe(object : ResultObserver<BaseResultBean<String>>(activity, loadingDialog) {
                override fun onSubscribe(disposable: Disposable) {
                    disposables.add(disposable)
                }

                override fun onFailure(s: String) {
                    showToast(s)
                }

                override fun onSuccess(bean: BaseResultBean<String>) {
                    Logger.log(bean.toString())
                    if (bean.code == 200) {
                        loadCart()
                    } else {
                        showToast(bean.msg)
                    }
                }
            })
    }

    /**
     * carid may hold several ids joined by commas. On success the message is shown, the cart
     * reloads and the host MainActivity refreshes its cart count; the cast requires the fragment
     * to be hosted by MainActivity.
     */
    private fun deleteCar(carid: String) {
        val loadingDialog = showLoadingDialog()
        val formData = hashMapOf(
            "token" to getToken(),
            "car_id" to carid
        )
        ApiClient.getInstance().post("car", "cardel", formData)
            .compose(LoadingTransformer.create(loadingDialog))
            .subscribe(object : ResultObserver<BaseResultBean<String>>(activity, loadingDialog) {
                override fun onSubscribe(disposable: Disposable) {
                    disposables.add(disposable)
                }

                override fun onFailure(s: String) {
                    showToast(s)
                }

                override fun onSuccess(bean: BaseResultBean<String>) {
                    Logger.log(bean.toString())
                    if (bean.code == 200) {
                        showToast(bean.msg)
                        loadCart()

                        (activity as MainActivity).loadCartCount()
                    } else {
                        showToast(bean.msg)
                    }
                }
            })
    }

    /**
     * Builds a bottom dialog to choose a guige and a quantity before adding a grid product to the
     * cart. Image, price, stock and the 已选 label show the chosen guige's values where it has them,
     * and the product's own values otherwise. The buy button is hidden at the end, so adding to
     * the cart is the dialog's only action.
     */
    private fun showSpecificationDialog(productBean: ProductBean) {
        val productDetailsDialog = AlertDialog.Builder(activity!!, R.style.AppTheme).create()
        val productDetailsView: View =
            View.inflate(activity!!, R.layout.dialog_product_details, null)
        val window = productDetailsDialog.window
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.AnimationPicker)
        productDetailsDialog.setCanceledOnTouchOutside(true)
        DialogHelper.setup(productDetailsDialog)
        // The content view is set after show(), because AlertDialog installs its own layout when
        // first shown and would replace content set earlier.
        productDetailsDialog.show()
        //设置对话框布局
        window.setContentView(productDetailsView)
        //设置对话框大小
        val ws = window.attributes
        ws.width = WindowManager.LayoutParams.MATCH_PARENT
        ws.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Assigning flags replaces all window flags with FLAG_DIM_BEHIND alone; with dimAmount 0.5
        // the screen behind is dimmed by half.
        ws.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        ws.dimAmount = 0.5f
        window.attributes = ws
        productDetailsView.findViewById<RecyclerView>(R.id.rv_dialog_product_details).layoutManager = FlexboxLayoutManager(activity!!)
        productDetailsView.findViewById<RecyclerView>(R.id.rv_dialog_product_details).adapter = productDetailsAdapter
        // The adapter receives the RecyclerView itself as well as its data from productBean.guige.
        productDetailsAdapter.setRecyclerView(productDetailsView.findViewById<RecyclerView>(R.id.rv_dialog_product_details))

        productDetailsAdapter.setData(productBean.guige)
        productDetailsView.findViewById<ImageView>(R.id.img_dialog_product_details_img)
            .loadImage(productBean.pro_pic)
        productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
            "￥" + productBean.pro_price
        productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
            "库存：" + productBean.pro_kucun + "件"


        // imageUrl follows whichever image is shown. A tap on the image then opens
        // ImagePagerActivity on that picture, passed as a one-element "image_urls" list.
        var imageUrl: String? = productBean.pro_pic
        // Applies any guige already flagged selected. If more than one is flagged, the last one's
        // values are what remain on screen.
        for (i in productBean.guige) {
            if (i.isSelected) {
                val skuimg = i.skuimg
                if (skuimg.isNullOrEmpty()) {
                    //初始化时看商品的默认图片
                    productDetailsView.findViewById<ImageView>(R.id.img_dialog_product_details_img)
                        .loadImage(productBean.pro_pic)
                    imageUrl = productBean.pro_pic
                } else {
                    //初始化时sku数组中有一个图片优先显示它
                    productDetailsView.findViewById<ImageView>(R.id.img_dialog_product_details_img)
                        .loadImage(i.skuimg)
                    imageUrl = i.skuimg
                }
                val skuprice = i.skuprice
                if (skuprice.isNullOrEmpty()) {
                    //初始化时看商品的默认价格
                    productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
                        "￥" + productBean.pro_price
                } else {
                    //初始化时sku数组中有一个价格优先显示它
                    productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
                        "￥" + i.skuprice
                }
                val skukucun = i.skukucun
                if (skukucun.isNullOrEmpty()) {
                    productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                        "库存：" + productBean.pro_kucun + "件"
                } else {
                    productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                        "库存：" + i.skukucun + "件"
                }

                productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_guige).text =
                    "已选：" + i.skuname
            }
        }
        productDetailsView.findViewById<ImageView>(R.id.img_dialog_product_details_img)
            .setOnClickListener {
                val intent = Intent()
                val images = arrayListOf(imageUrl)
                intent.putExtra("image_urls", ArrayList(images))
                startActivity(ImagePagerActivity::class.java, intent)
            }
        // Re-read from the text on each click so typed values count; empty or non-numeric text
        // counts as 1. The only bound applied is a minimum of 1; stock is not checked.
        var num = 1
        productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_jian)
            .setOnClickListener {
                num = productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_num).text.toString()
                    .toIntOrNull() ?: 1
                // E.g. "5" becomes 4, while "1", "0" or text that is not a number all end at 1.
                if (num > 1) {
                    num -= 1
                } else {
                    num = 1
                }
                productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_num).text =
                    Editable.Factory.getInstance().newEditable(num.toString())
            }
        productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_jia)
            .setOnClickListener {
                num = productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_num).text.toString()
                    .toIntOrNull() ?: 1
                // E.g. "5" becomes 6, while empty text counts as 1 and so becomes 2.
                num += 1
                productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_num).text =
                    Editable.Factory.getInstance().newEditable(num.toString())
            }
        // Tapping a guige redraws image, price, stock and label with the same fallbacks as the
        // first pass, and moves imageUrl to match.
        productDetailsAdapter.setOnItemClickListener { guige ->
            val skuimg = guige.skuimg
            if (skuimg.isNullOrEmpty()) {
                //商品默认的图片
                productDetailsView.findViewById<ImageView>(R.id.img_dialog_product_details_img)
                    .loadImage(productBean.pro_pic)
                imageUrl = productBean.pro_pic
            } else {
                //sku数组中的图片
                productDetailsView.findViewById<ImageView>(R.id.img_dialog_product_details_img)
                    .loadImage(guige.skuimg)
                imageUrl = guige.skuimg
            }
            val skuprice = guige.skuprice
            if (skuprice.isNullOrEmpty()) {
                //商品默认的价格
                productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
                    "￥" + productBean.pro_price
            } else {
                //sku数组中的价格
                productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
                    "￥" + guige.skuprice
            }
            val skukucun = guige.skukucun
            if (skukucun.isNullOrEmpty()) {
                productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                    "库存：" + productBean.pro_kucun + "件"
            } else {
                productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                    "库存：" + guige.skukucun + "件"
            }
            productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_guige).text =
                "已选：" + guige.skuname
        }
        productDetailsView.findViewById<ImageView>(R.id.img_dialog_product_details_x)
            .setOnClickListener {
                productDetailsDialog.dismiss()
            }
        // Reads the typed quantity, then needs a selected guige: without one a toast is shown and
        // the dialog stays open. With one the dialog closes in every case. The request is made
        // only when the user is logged in and the guige has a skulistid; a logged-out user is sent
        // to LoginActivity.
        productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_gwc)
            .setOnClickListener {
                num = productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_num).text.toString()
                    .toIntOrNull() ?: 1
                if (productDetailsAdapter.selectedGuige != null) {
                    if (isLoggedIn()) {
                        if (productDetailsAdapter.selectedGuige!!.skulistid != null) {
                            addToCart(productBean, productDetailsAdapter.selectedGuige!!, num)
                        }
                    } else {
                        showToast("该功能需登录使用哦！")
                        startActivity(LoginActivity::class.java)
                    }
                    productDetailsDialog.dismiss()
                } else {
                    showToast("还未选择规格哦！")
                }
            }
        (productDetailsView.findViewById<TextView>(R.id.tv_dialog_product_details_buy)).visibility = View.GONE
    }

    /**
     * Sends the sku price (the product's when it has none) and skulistid of the chosen guige with
     * the quantity. The server message is shown whether or not the code is 200.
     */
    private fun addToCart(productBean: ProductBean, guige: Guige, num: Int) {
        // "merchant" carries the same getShopId() value that loadCart sends as "dianpuid". On
        // success the cart reloads and the host MainActivity's count is refreshed, as after a
        // delete.
        val loadingDialog = showLoadingDialog()
        val formData = hashMapOf(
            "token" to getToken(),
            "merchant" to getShopId(),
            "proid" to productBean.id.toString(),
            "guigeid" to guige.skulistid,
            "num" to num.toString(),
            "price" to if (guige.skuprice.isNullOrEmpty()) productBean.pro_price else guige.skuprice
        )
        ApiClient.getInstance().post("car", "caradd", formData)
            .compose(LoadingTransformer.create(loadingDialog))
            .subscribe(object : ResultObserver<BaseResultBean<String>>(activity!!, loadingDialog) {
                override fun onSubscribe(disposable: Disposable) {
                    disposables.add(disposable)
                }

                override fun onFailure(s: String) {
                    showToast(s)
                }

                override fun onSuccess(bean: BaseResultBean<String>) {
                    Logger.log(bean.toString())
                    if (bean.code == 200) {
                        showToast(bean.msg)
                        loadCart()
                        (activity as MainActivity).loadCartCount()
                    } else {
                        showToast(bean.msg)
                    }
                }
            })
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
