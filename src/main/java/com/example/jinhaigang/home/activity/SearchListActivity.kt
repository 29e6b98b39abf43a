/*
 * Shows a paged, sortable product search list and a bottom dialog for picking a specification and
 * adding that product to the cart. initData reads the search text, category and optional product
 * type from the launching intent. initView wires the list, the search field and the sort headers;
 * the handlers that change the query set the paging listener back to page 1 and call
 * loadProductList. loadProductList posts the current filter fields and the trimmed search text to
 * the product index endpoint, then hands a code-200 result to setPageData. A row's cart button
 * opens specificationDailog, which tracks the chosen spec and quantity and calls addToCart only
 * for a logged-in user.
 */
package com.example.jinhaigang.home.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import com.example.jinhaigang.ImagePagerActivity
import com.example.jinhaigang.R
import com.example.jinhaigang.classif.activity.ProductDetailsActivity
import com.example.jinhaigang.classif.adapter.ProductDetailsDailogAdapter
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.isLoggedIn
import com.example.jinhaigang.common.setPageData
import com.example.jinhaigang.common.startActivity
import com.example.jinhaigang.common.getShopId
import com.example.jinhaigang.common.showLoadingDialog
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.home.adapter.ProductListAdapter
import com.example.jinhaigang.home.adapter.ProductListPaiXuAdapter
import com.example.jinhaigang.login.LoginActivity
import com.example.jinhaigang.model.Guige
import com.example.jinhaigang.model.ProductBean
import com.example.jinhaigang.model.ProductList
import com.example.jinhaigang.model.SortBean
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.util.DialogHelper
import com.example.jinhaigang.util.Logger
import com.example.jinhaigang.util.RefreshLoadListener
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import com.example.jinhaigang.util.ui.CustomPopWindow
import com.example.jinhaigang.util.ui.loadImage
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_search_list.*
import kotlinx.android.synthetic.main.dialog_product_details.view.*
import kotlinx.android.synthetic.main.item_popwindow_spinner.view.*

class SearchListActivity : BaseActivity() {
    // Filled from the "searchContent" extra and used only to prefill the search field; each
    // request reads the field's live text instead.
    private var searchContent: String = ""
    // Category id from the "classif" extra, sent as the categoryid parameter.
    private var classif: String = ""
    // Stays empty unless the intent carries "pro_type"; sent unchanged as pro_type.
    private var proType: String = ""
    // Sort code sent as corder; set from the chosen popup entry's no, where "1" is the default
    // entry built by initSortList.
    var corder: String = "1"
    // Sent as the sales parameter; the sales header flips it between "" and "1", and choosing the
    // default sort clears it.
    var sales: String = ""
    // Price order sent as corder_price: empty until the price header is first tapped, then
    // alternating "1" and "2"; choosing the default sort clears it again.
    var corderPrice: String = ""
    // Backing list that setPageData fills for the list adapter.
    private val productList = ArrayList<ProductBean>()
    // Assigned in initView; every query change calls setCurrentPage(1) on it before reloading so
    // paging restarts.
    private lateinit var refreshListener: RefreshLoadListener
    // Replaced by initPopWindow each time the sort menu is opened.
    private lateinit var popWindow: CustomPopWindow
    // Empty until the sort menu is first opened; filterOrderType uses that emptiness to decide
    // whether to build the entries.
    private var sortList: List<SortBean> = emptyList()
    private val sortBeanAdapter by lazy { ProductListPaiXuAdapter() }
    private val adapter by lazy { ProductListAdapter() }
    // One spec-grid adapter reused across every opening of the cart dialog; its selectedGuige
    // decides whether add-to-cart may proceed.
    private val gwcAdapter by lazy { ProductDetailsDailogAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_list)

    }

    // An absent "pro_type" extra is checked first, so proType keeps its empty default instead of
    // being overwritten.
    override fun initData() {
        super.initData()
        searchContent = intent.getStringExtra("searchContent")
        classif = intent.getStringExtra("classif")
        if (intent.getStringExtra("pro_type") != null) {
            proType = intent.getStringExtra("pro_type")
        }
    }

    override fun initView() {
        img_search_list_finish.setOnClickListener { finish() }
        edt_search_list_search.setText(searchContent)
        loadProductList(1)
        rv_search_list.layoutManager = LinearLayoutManager(this)
        rv_search_list.adapter = adapter
        // Send, Done or a hardware Enter key-down all count as submitting the search; returning
        // true consumes the event, false leaves it to default handling.
        edt_search_list_search.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && KeyEvent.KEYCODE_ENTER == event.keyCode && KeyEvent.ACTION_DOWN == event.action)) {
                // Restarts paging so the new search text is fetched from the first page.
                refreshListener.setCurrentPage(1)
                loadProductList(1)
//隐藏键盘
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the keyboard using the window token of whichever view currently has focus.
                if (imm.isActive) {
                    imm.hideSoftInputFromWindow(this@SearchListActivity.currentFocus.windowToken, 0)
                }
                true
            } else {
                false
            }
        }

        // Binds the swipe-refresh layout and the list; onLoad receives the page number to fetch
        // and simply delegates to loadProductList.
        refreshListener = object : RefreshLoadListener(refresh_search_list, rv_search_list) {
            override fun onLoad(page: Int) {
                loadProductList(page)
            }
        }
        // The row's cart button opens the spec dialog for that row's product; tapping the row
        // itself opens its details by ProductId.
        adapter.onGwcClick = { specificationDailog(it) }
        adapter.setOnItemClickListener {
            val intent = Intent().apply {
                putExtra("ProductId", it.id)
            }
            startActivity(ProductDetailsActivity::class.java, intent)
        }
        lin_search_list_moren.setOnClickListener { filterOrderType() }
        // Example: sales "" becomes "1" on the first tap and "" again on the second, reloading
        // page 1 each time.
        lin_search_list_xiaoliang.setOnClickListener {
            sales = if (sales == "1") "" else "1"
            refreshListener.setCurrentPage(1)
            loadProductList(1)
        }
        // Example: starting from "", the else branch sets "1" with the jiagexia icon; the next tap
        // sees "1" and sets "2" with jiage_shang.
        lin_search_list_jaige.setOnClickListener {
            if (corderPrice == "1") {
                corderPrice = "2"
                img_search_list_jaige.setImageResource(R.drawable.jiage_shang)
            } else {
                img_search_list_jaige.setImageResource(R.drawable.jiagexia)
                corderPrice = "1"
            }
            refreshListener.setCurrentPage(1)
            loadProductList(1)
        }

    }


    // On the first call initSortList builds the entries and shows the popup; later calls reuse
    // sortList, rebuild the popup and show it under the default-sort header.
    private fun filterOrderType() {
        if (sortList.isEmpty()) {
            initSortList()
        } else {
            sortBeanAdapter.setData(sortList)
            initPopWindow()
            popWindow.showAsDropDown(lin_search_list_moren)
        }
        // The click handler is set on every call; it updates the header label, corder and the
        // list, then closes the popup.
        sortBeanAdapter.setOnItemClickListener {

            // Entry "3" gets a shorter header label than its full name; other entries show their
            // name as is.
            if (it.no == "3") {
                tv_search_list_moren.text = "评论"
            } else {
                tv_search_list_moren.text = it.name
            }
            corder = it.no

            // Picking the default sort also clears sales and price order and resets the price
            // icon, so only corder "1" shapes the query.
            if (corder == "1") {
                corderPrice = ""
                sales = ""
                img_search_list_jaige.setImageResource(R.drawable.jaige)
            }
            refreshListener.setCurrentPage(1)
            loadProductList(1)
            popWindow.dismiss()
        }
    }

    // map is used only for its side effect: inside SortBean().apply, add(this) resolves to the
    // outer mutable list, so three entries with no "1", "2", "3" are appended and only the first
    // starts selected.
    private fun initSortList() {
        sortList = mutableListOf<SortBean>().apply {
            (1..3).map {
                SortBean().apply {
                    when (it) {
                        1 -> {
                            name = "默认排序"
                            no = "1"
                            isSelected = true
                        }
                        2 -> {
                            name = "新品优先"
                            no = "2"
                        }
                        3 -> {
                            name = "评论数从低到高"
                            no = "3"
                        }
                    }
                    add(this)
                }
            }
        }
        sortBeanAdapter.setData(sortList)
        initPopWindow()
        popWindow.showAsDropDown(lin_search_list_moren)
    }

    // Inflates a fresh content view, attaches sortBeanAdapter to its list and stores a full-width,
    // wrap-height popup in popWindow for the caller to show.
    private fun initPopWindow(@LayoutRes layout: Int = R.layout.item_popwindow_spinner) {
        val contentView = LayoutInflater.from(this).inflate(layout, null)
        contentView.rv_spinner.layoutManager = LinearLayoutManager(this)
        contentView.rv_spinner.adapter = sortBeanAdapter
        sortBeanAdapter.setRecyclerView(contentView.rv_spinner)
        val builder = CustomPopWindow.PopupWindowBuilder(this).apply {
            setView(contentView)
            size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        popWindow = builder.create()
    }

    // Each call shows its own loading dialog, which is handed to both LoadingTransformer and
    // ResultObserver.
    private fun loadProductList(page: Int) {
        val dialog = showLoadingDialog()
        val parms = HashMap<String, String>().apply {
            put("thisDianpu", getShopId())
            put("categoryid", classif)
            put("page", page.toString())
            put("pro_type", proType)
            put("corder", corder)
            put("sales", sales)
            put("corder_price", corderPrice)
            // Read from the field at request time, so text typed after launch replaces the
            // original searchContent.
            put("searchtitle", edt_search_list_search.text.toString().trim())
        }
        ApiClient.getInstance().post("product", "index", parms)
                .compose(LoadingTransformer.create(dialog))
                .subscribe(object : ResultObserver<BaseResultBean<ProductList>>(this, dialog) {
                    override fun onSubscribe(d: Disposable) {
                        // Each subscription is added to the activity's disposables collection.
                        disposables.add(d)
                    }

                    override fun onFailure(msg: String) {
                        showToast(msg)
                    }

                    override fun onSuccess(result: BaseResultBean<ProductList>) {
                        Logger.log(result.toString())
                        // Only code 200 updates the list; any other code shows the server message
                        // and leaves the current list unchanged.
                        if (result.code == 200) {
                            // The page, refresh layout, empty view, backing list, adapter and
                            // listener all go to the shared setPageData helper, which updates the
                            // list.
                            setPageData(page = page, refresh = refresh_search_list,
                                    emptyView = rel_search_list_noData, data = result.data.prolist,
                                    targetList = productList, adapter = adapter,
                                    loadListener = refreshListener)
                        } else {
                            showToast(result.msg)
                        }
                    }
                })
    }

    //加入购物车
    private fun addToCart(product: ProductBean, guige: Guige, num: Int) {
        // Posts the token, shop id, product id, spec id, quantity and price to the cart add
        // endpoint; both result branches just toast the server message.
        val dialog = showLoadingDialog()
        val parms = HashMap<String, Any?>().apply {
            put("token", getToken())
            put("merchant", getShopId())
            put("proid", product.id.toString())
            put("guigeid", guige.skulistid)
            put("num", num.toString())
            // Example: a spec with a null or empty skuprice sends the product's pro_price;
            // otherwise the spec price is sent.
            put("price", if (guige.skuprice.isNullOrEmpty()) product.pro_price else guige.skuprice)
        }
        ApiClient.getInstance().post("car", "caradd", parms)
                .compose(LoadingTransformer.create(dialog))
                .subscribe(object : ResultObserver<BaseResultBean<String>>(this, dialog) {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onFailure(msg: String) {
                        showToast(msg)
                    }

                    override fun onSuccess(result: BaseResultBean<String>) {
                        Logger.log(result.toString())
                        if (result.code == 200) {
                            showToast(result.msg)
                        } else {
                            showToast(result.msg)
                        }
                    }
                })
    }

    //显示购物车弹框
    private fun specificationDailog(data: ProductBean) {
        // A bottom-anchored dialog, shown first and then given its content view and full-width,
        // wrap-height attributes.
        val dialog = AlertDialog.Builder(this, R.style.AppTheme).create()
        val view = View.inflate(this, R.layout.dialog_product_details, null)
        val window = dialog.window
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.AnimationPicker)
        dialog.setCanceledOnTouchOutside(true)
        DialogHelper.setup(dialog)
        dialog.show()
        window.setContentView(view)
        val attr = window.attributes
        attr.width = WindowManager.LayoutParams.MATCH_PARENT
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Assigning flags replaces any existing window flags with dim-behind alone, at half dim
        // strength.
        attr.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        attr.dimAmount = 0.5f
        window.attributes = attr
        // Specs are laid out in a three-column grid.
        view.rv_dialog_product_details.layoutManager = GridLayoutManager(this, 3)
        view.rv_dialog_product_details.adapter = gwcAdapter
        gwcAdapter.setRecyclerView(view.rv_dialog_product_details)

        // Each opening replaces the adapter's data with this product's specs.
        gwcAdapter.setData(data.guige)

        view.img_dialog_product_details_img.loadImage(data.pro_pic)
        view.tv_dialog_product_details_price.text = "￥${data.pro_price}"
        view.tv_dialog_product_details_kucun.text = "库存：${data.pro_kucun}件"
        //用来给图片加监听器
        var imageUrl: String? = data.pro_pic
        //设置默认选中
        data.guige.forEach {

            // A preselected spec overrides image, price, stock and label, each falling back to
            // product values when empty; if several are flagged, the last one wins.
            if (it.isSelected) {
                if (!it.skuimg.isNullOrEmpty()) {
                    view.img_dialog_product_details_img.loadImage(it.skuimg)
                    imageUrl = it.skuimg
                } else {
                    view.img_dialog_product_details_img.loadImage(data.pro_pic)
                    imageUrl = data.pro_pic
                }
                if (!it.skuprice.isNullOrEmpty()) {
                    view.tv_dialog_product_details_price.text = "￥${it.skuprice}"
                } else {
                    view.tv_dialog_product_details_price.text = "￥${data.pro_price}"
                }
                if (!it.skukucun.isNullOrEmpty()) {
                    view.tv_dialog_product_details_kucun.text = "库存：${it.skukucun}件"
                } else {
                    view.tv_dialog_product_details_kucun.text = "库存：${data.pro_kucun}件"
                }
                view.tv_dialog_product_details_guige.text = "已选：${it.skuname}"
            }
        }

        view.img_dialog_product_details_img.setOnClickListener {
            val intent = Intent().apply { putExtra("image_urls", arrayListOf(imageUrl)) }
            startActivity(ImagePagerActivity::class.java, intent)
        }
        //减
        var num = 1
        // Example: "3" becomes 2, "1" stays 1, and unparsable text such as "abc" is treated as 1,
        // so the quantity never drops below 1.
        view.tv_dialog_product_details_jian.setOnClickListener {
            val tvNum = view.tv_dialog_product_details_num
            num = tvNum.text.toString().toIntOrNull() ?: 1
            if (num > 1) {
                num--
            } else {
                num = 1
            }
            view.tv_dialog_product_details_num.text = Editable.Factory.getInstance().newEditable(num.toString())
        }
        //加
        view.tv_dialog_product_details_jia.setOnClickListener {
            val tvNum = view.tv_dialog_product_details_num
            // No upper bound is applied; the quantity can rise past the shown stock.
            num = tvNum.text.toString().toIntOrNull() ?: 1
            num++
            view.tv_dialog_product_details_num.text = Editable.Factory.getInstance().newEditable(num.toString())
        }

        //规格
        gwcAdapter.setOnItemClickListener {
            // Same fallbacks as the preselection: spec image, price and stock when present,
            // otherwise the product's.
            val img = view.img_dialog_product_details_img
            val price = view.tv_dialog_product_details_price
            val kucun = view.tv_dialog_product_details_kucun
            if (!it.skuimg.isNullOrEmpty()) {
                img.loadImage(it.skuimg)
                imageUrl = it.skuimg
            } else {
                img.loadImage(data.pro_pic)
                imageUrl = data.pro_pic
            }
            if (!it.skuprice.isNullOrEmpty()) {
                price.text = "￥${it.skuprice}"
            } else {
                price.text = "￥${data.pro_price}"
            }
            if (!it.skukucun.isNullOrEmpty()) {
                kucun.text = "库存：${it.skukucun}件"
            } else {
                kucun.text = "库存：${data.pro_kucun}件"
            }
            view.tv_dialog_product_details_guige.text = "已选：${it.skuname}"
        }
        //叉
        view.img_dialog_product_details_x.setOnClickListener { dialog.dismiss() }
        //加入购物车
        view.tv_dialog_product_details_gwc.setOnClickListener {
            // Quantity is reparsed from the field, so a typed value counts, with unparsable text
            // becoming 1.
            val tvNum = view.tv_dialog_product_details_num
            num = tvNum.text.toString().toIntOrNull() ?: 1
            // Without a selected spec, only a prompt is shown and the dialog stays open; with one,
            // it closes whether or not the user is logged in.
            if (gwcAdapter.selectedGuige != null) {
                //登陆判断
                if (isLoggedIn()) {
                    // A selected spec with a null skulistid closes the dialog without calling
                    // addToCart.
                    if (gwcAdapter.selectedGuige!!.skulistid != null) {
                        addToCart(data, gwcAdapter.selectedGuige!!, num)
                    }
                } else {
                    showToast("该功能需登录使用哦！")
                    startActivity(LoginActivity::class.java)
                }
                dialog.dismiss()
            } else {
                showToast("还未选择规格哦！")
            }

        }
        //立即购买
        view.tv_dialog_product_details_buy.visibility = View.GONE

    }

}
