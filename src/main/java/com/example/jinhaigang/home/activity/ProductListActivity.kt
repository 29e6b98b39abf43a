/*
 * Shows a shop's products, filtered by search text, category, zone and three sort controls, and
 * lets the user put a product into the cart from a bottom dialog where a spec is picked. initData
 * reads the launch extras. initView wires the views and starts the category request. When that
 * request succeeds, setCategories settles the category filter and loads page 1. Every filter
 * change follows the same pattern: update the field, reset listener to page 1, call
 * loadProducts(1), which sends all filter fields together. The listener is assigned in initView
 * after the category request starts, and setCategories and every reload depend on it being set by
 * then.
 */
package com.example.jinhaigang.home.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.example.jinhaigang.ImagePagerActivity
import com.example.jinhaigang.classif.activity.ProductDetailsActivity
import com.example.jinhaigang.classif.adapter.ProductDetailsDailogAdapter
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.setPageData
import com.example.jinhaigang.common.showLoadingDialog
import com.example.jinhaigang.common.getShopId
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.common.isLoggedIn
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.common.startActivity
import com.example.jinhaigang.home.adapter.ProductListAdapter
import com.example.jinhaigang.home.adapter.ProductListClassifAdapter
import com.example.jinhaigang.home.adapter.ProductListPaiXuAdapter
import com.example.jinhaigang.home.adapter.ProductListRightAdapter
import com.example.jinhaigang.login.LoginActivity
import com.example.jinhaigang.model.CategoryBean
import com.example.jinhaigang.model.CategoryListBean
import com.example.jinhaigang.model.Guige
import com.example.jinhaigang.model.ProductBean
import com.example.jinhaigang.model.ProductList
import com.example.jinhaigang.model.SonBean
import com.example.jinhaigang.model.SortBean
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.util.Logger
import com.example.jinhaigang.util.RxBus
import com.example.jinhaigang.util.DialogHelper
import com.example.jinhaigang.util.RefreshLoadListener
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import com.example.jinhaigang.util.ui.CustomPopWindow
import com.example.jinhaigang.util.ui.loadImage
import com.google.android.flexbox.FlexboxLayoutManager
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.HashMap
import com.example.jinhaigang.R

/**
 * 搜索 & 显示商品列表界面
 *
 */
class ProductListActivity : BaseActivity() {
    /**
     * 搜索内容
     */
    private var searchContent = ""

    /**
     * 分类ID
     */
    private var classifId = ""

    /**
     * 专区
     */
    private var proType = ""

    /**
     * 默认排序方式(1 默认 2 新品 3 评论)
     */
    private var order = "1"

    /**
     * 是否按销量排序(1：按销量排序)
     */
    private var sales = ""

    /**
     * 价格排序(1 或 2，点击切换)
     */
    private var priceOrder = ""

    /**
     * 刷新加载监听
     */
    private lateinit var listener: RefreshLoadListener

    /**
     * 展示的商品列表
     */
    private val productList = ArrayList<ProductBean>()

    /**
     * 默认排序
     */
    private var sortBeans: List<SortBean> = emptyList()

    /**
     * 默认排序适配器
     */
    private val sortBeanAdapter: ProductListPaiXuAdapter by lazy {
        ProductListPaiXuAdapter()
    }

    /**
     * 顶部分类的适配器
     */
    private val topAdapter: ProductListClassifAdapter by lazy {
        ProductListClassifAdapter()
    }

    /**
     * 右侧筛选的适配器
     */
    private val classifAdapter: ProductListRightAdapter by lazy {
        ProductListRightAdapter()
    }

    /**
     * 商品列表适配器
     */
    private val adapter: ProductListAdapter by lazy {
        ProductListAdapter()
    }

    /**
     * 商品详情弹框内的适配器
     */
    private val gwcAdapter: ProductDetailsDailogAdapter by lazy {
        // A single adapter instance serves every spec dialog; each call to showProductDialog
        // reattaches it to the new dialog's list and replaces its data and click listener.
        ProductDetailsDailogAdapter()
    }

    /**
     * 选择默认排序的弹框
     */
    private lateinit var mCustomPopWindow: CustomPopWindow

    /**
     * 初始化三个默认排序并显示排序弹窗
     */
    private fun initSortOptions() {
        // Builds the three sort options with codes "1", "2" and "3", marks only the first as
        // selected, and stores them in sortBeans. Because of that, showSortPopup builds the
        // options only on its first call and reuses them afterwards. It then creates a fresh popup
        // and shows it below the sort bar.
        val list = ArrayList<SortBean>()
        for (i in 1..3) {
            val sortBean = SortBean()
            when (i) {
                1 -> {
                    sortBean.name = "默认排序"
                    sortBean.no = "1"
                    sortBean.isSelected = true
                }
                2 -> {
                    sortBean.name = "新品优先"
                    sortBean.no = "2"
                }
                3 -> {
                    sortBean.name = "评论数从低到高"
                    sortBean.no = "3"
                }
            }
            list.add(sortBean)
        }
        sortBeans = list
        // The adapter is given the same list kept in sortBeans, so selection flags set on these
        // objects carry over to later popups.
        sortBeanAdapter.setData(sortBeans)
        initPopWindow()
        mCustomPopWindow.showAsDropDown(findViewById<LinearLayout>(R.id.lin_product_list_moren))
    }

    /**
     * 请求分类
     */
    private fun loadCategories() {
        // Requests page 1 of categories for the current shop. On success, code 200 hands the
        // category list to setCategories and any other code shows the server's message. A
        // transport failure also ends in a toast. Until the category list arrives, no products are
        // requested.
        val loadingDialog = showLoadingDialog()
        val map = HashMap<String, String>()
        map["dianpuid"] = getShopId()
        map["page"] = "1"
        ApiClient.getInstance().get("product", "category", map)
            .compose(LoadingTransformer.create(loadingDialog))
            .subscribe(object : ResultObserver<BaseResultBean<CategoryListBean>>(this, loadingDialog) {
                // The subscription is added to the activity's disposables, like the product and
                // cart requests below.
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onFailure(msg: String) {
                    this@ProductListActivity.showToast(msg)

                }

                override fun onSuccess(bean: BaseResultBean<CategoryListBean>) {
                    Logger.log(bean.toString())
                    // Only code 200 counts as success here; the body's data is read only on that
                    // branch.
                    if (bean.code == 200) {
                        setCategories(bean.data.category)
                    } else {
                        this@ProductListActivity.showToast(bean.msg)
                    }
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_list)
    }

    /**
     * 读取传入的参数
     */
    override fun initData() {
        super.initData()
        // The search text and category id passed in become the initial filters. The category id
        // decides which top category setCategories marks.
        searchContent = intent.getStringExtra("searchContent")
        classifId = intent.getStringExtra("classif")
        // Only pro_type is checked for absence. When it is missing, proType keeps its empty
        // default, and that empty value is still sent as pro_type with every product request.
        if (intent.getStringExtra("pro_type") != null) {
            proType = intent.getStringExtra("pro_type")
        }
    }

    /**
     * 控件/事件配置
     */
    override fun initView() {
        // 销毁当前界面
        findViewById<ImageView>(R.id.img_product_list_finish).setOnClickListener {
            finish()
        }
        // The box only shows the passed-in text. loadProducts reads its search term from this view
        // each time, not from searchContent.
        findViewById<TextView>(R.id.edt_product_list_search).text = searchContent
        // 请求分类
        loadCategories()

        // 顶部分类的布局
        findViewById<RecyclerView>(R.id.rv_product_list_top).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv_product_list_top).adapter = topAdapter
        topAdapter.setRecyclerView(findViewById(R.id.rv_product_list_top))

        // 商品列表
        findViewById<RecyclerView>(R.id.rv_product_list).layoutManager =
            LinearLayoutManager(this)
        // Products are shown in a vertical list, with each item's cart button and item tap wired
        // further down.
        findViewById<RecyclerView>(R.id.rv_product_list).adapter = adapter
        // 点击搜索框进入搜索界面
        findViewById<TextView>(R.id.edt_product_list_search).setOnClickListener {
            startActivity(
                SearchForActivity::class.java
            )
        }
        findViewById<ImageView>(R.id.img_product_list_classif).setOnClickListener {
            // The tap is posted on the bus with a fixed "type" property before the screen
            // closes.
            val properties = mapOf("type" to "type")
            RxBus.getInstance().post("ProductListActivity", properties)
            finish()
        }
        findViewById<TextView>(R.id.edt_product_list_search).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(tv: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The search fires on a Send or Done IME action, or on a hardware Enter key-down.
                // An Enter key-up event does not match, so it returns false and is left to default
                // handling. Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (null != event && KeyEvent.KEYCODE_ENTER == event.keyCode && KeyEvent.ACTION_DOWN == event.action)) {
                    // 从第一页重新加载
                    listener.setCurrentPage(1)
                    loadProducts(1)
                    // The keyboard is hidden through the window token of whichever view currently
                    // has focus.
                    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    if (manager.isActive) {
                        val view: View = this@ProductListActivity.currentFocus
                        manager.hideSoftInputFromWindow(
                            view.windowToken,
                            0
                        )
                    }
                    return true
                }
                return false
            }
        })
        // 设置刷新加载
        listener = object : RefreshLoadListener(
            findViewById(R.id.refresh_product_list),
            findViewById(R.id.rv_product_list)
        ) {
            // Paging requests from the refresh/list helper go straight to loadProducts with the
            // page number it supplies. The resets elsewhere call setCurrentPage(1) first so that
            // this helper's page counter agrees with the page-1 request.
            override fun onLoad(page: Int) {
                loadProducts(page)
            }
        }
        // 展示选择规格的弹框
        adapter.onGwcClick = { showProductDialog(it) }
        // 查看商品详情
        adapter.setOnItemClickListener {
            // The product id travels to the details screen under the key "ProductId".
            val intent = Intent()
            intent.putExtra("ProductId", it.id)
            startActivity(ProductDetailsActivity::class.java, intent)
        }
        // 打开默认排序的弹窗
        findViewById<LinearLayout>(R.id.lin_product_list_moren).setOnClickListener {
            showSortPopup()
        }
        // 选择按照销量排序
        findViewById<LinearLayout>(R.id.lin_product_list_xiaoliang).setOnClickListener {
            // Sales sorting toggles between "1" and "" (for example "" becomes "1", then ""
            // again). order and priceOrder are left as they are, so all three are sent together.
            setSales(if (sales == "1") "" else "1")
            listener.setCurrentPage(1)
            loadProducts(1)
        }
        // 切换价格排序
        findViewById<LinearLayout>(R.id.lin_product_list_jaige).setOnClickListener {
            // From "" or "2", a tap sets "1" with the jiagexia icon. From "1", it sets "2" with
            // the jiage_shang icon. The first tap after start or after a default-sort reset
            // therefore always sends "1".
            if (priceOrder == "1") {
                setPriceOrder("2")
                findViewById<ImageView>(R.id.img_product_list_jaige).setImageResource(R.drawable.jiage_shang)
            } else {
                findViewById<ImageView>(R.id.img_product_list_jaige).setImageResource(R.drawable.jiagexia)
                setPriceOrder("1")
            }
            listener.setCurrentPage(1)
            loadProducts(1)
        }
        // 点击筛选
        findViewById<LinearLayout>(R.id.lin_product_list_suanxuan).setOnClickListener {
            val drl_product_list = findViewById<DrawerLayout>(R.id.drl_product_list)
            val right_drawer_layout =
                findViewById<RelativeLayout>(R.id.right_drawer_layout)
            // One button both opens and closes the right-hand filter drawer.
            if (drl_product_list.isDrawerOpen(right_drawer_layout)) {
                drl_product_list.closeDrawer(right_drawer_layout)
            } else {
                drl_product_list.openDrawer(right_drawer_layout)
            }
        }
        //筛选商品具体属性
        findViewById<RecyclerView>(R.id.rv_product_list_right).layoutManager =
            GridLayoutManager(this, 3)
        // Subcategories in the drawer are laid out three per row.
        findViewById<RecyclerView>(R.id.rv_product_list_right).adapter = classifAdapter
        classifAdapter.setRecyclerView(findViewById(R.id.rv_product_list_right))

    }

    /**
     * 获取默认排序方式
     */
    fun getOrder(): String {
        // These getters and the setters below are public; inside this class the fields are read
        // and written directly or through the setters.
        return order
    }

    /**
     * 获取价格排序方式
     */
    fun getPriceOrder(): String {
        return priceOrder
    }

    /**
     * 获取销量排序
     */
    fun getSales(): String {
        return sales
    }

    /**
     * 默认排序的下拉弹窗
     * 铺布局/绑定排序适配器/创建弹窗
     */
    private fun initPopWindow(@LayoutRes resLayout: Int = R.layout.item_popwindow_spinner) {
        // Each call inflates a new layout, moves the sort adapter onto its RecyclerView and
        // replaces mCustomPopWindow with a new popup. The popup is full width and wraps its
        // content height. It must run before mCustomPopWindow is shown or dismissed, since the
        // field is lateinit.
        val contentView: View = LayoutInflater.from(this).inflate(resLayout, null)
        contentView.findViewById<RecyclerView>(R.id.rv_spinner).layoutManager =
            LinearLayoutManager(this)
        contentView.findViewById<RecyclerView>(R.id.rv_spinner).adapter = sortBeanAdapter
        sortBeanAdapter.setRecyclerView(contentView.findViewById(R.id.rv_spinner))
        // 创建popupWindow
        val masterPopupWindow = CustomPopWindow.PopupWindowBuilder(this)
        masterPopupWindow.setView(contentView)
        // 显示大小
        masterPopupWindow.size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mCustomPopWindow = masterPopupWindow.create()
    }

    /**
     * 请求商品列表
     */
    private fun loadProducts(page: Int) {
        // Sends every filter field on each call: shop, category, zone, page, default order, sales
        // flag, price order and the trimmed text of the search box. Fields that are unset go out
        // as empty strings rather than being left out.
        val loadingDialog = showLoadingDialog()
        val map = HashMap<String, String>()
        map["thisDianpu"] = getShopId()
        map["categoryid"] = classifId
        // page arrives from either a reset (1) or the refresh/list helper, and is sent as a
        // decimal string such as "2".
        map["page"] = page.toString()
        map["pro_type"] = proType
        map["corder"] = order
        map["sales"] = sales
        map["corder_price"] = priceOrder
        map["searchtitle"] = findViewById<TextView>(R.id.edt_product_list_search).text.toString().trim()
        ApiClient.getInstance().get("product", "index", map)
            .compose(LoadingTransformer.create(loadingDialog))
            .subscribe(object : ResultObserver<BaseResultBean<ProductList>>(this, loadingDialog) {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onFailure(msg: String) {
                    this@ProductListActivity.showToast(msg)
                }

                override fun onSuccess(bean: BaseResultBean<ProductList>) {
                    Logger.log(bean.toString())
                    // On code 200, the page of results goes to setPageData along with the page
                    // number, refresh view, empty-state view, backing productList, adapter and
                    // listener. Other codes only show the message.
                    if (bean.code == 200) {
                        this@ProductListActivity.setPageData(
                            page,
                            findViewById(R.id.refresh_product_list),
                            findViewById(R.id.rel_product_list_noData),
                            bean.data.prolist,
                            productList,
                            adapter,
                            false,
                            null,
                            listener
                        )
                    } else {
                        this@ProductListActivity.showToast(bean.msg)
                    }
                }
            })
    }

    /**
     * 设置默认排序方式
     * @param id
     */
    fun setOrder(id: String) {
        order = id
    }

    /**
     * 设置价格排序方式
     * @param order
     */
    fun setPriceOrder(order: String) {
        priceOrder = order
    }

    /**
     * 设置销量排序
     * @param order
     */
    fun setSales(order: String) {
        sales = order
    }

    /**
     * 设置商品分类
     * @param id
     */
    fun setCategoryId(id: String) {
        // Only changes the field; callers reload the products themselves afterwards.
        classifId = id
    }

    /**
     * 设置商品分类的View
     * @param list
     */
    private fun setCategories(list: List<CategoryBean>) {
        // A classifId passed in by the caller is matched against each category id as a string. If
        // several match, the last one wins. A match at index 0, or no match at all, marks the
        // first category, and the adapter's selected position follows the mark. An empty list marks
        // nothing and leaves the drawer empty.
        if (classifId != "") {
           var selectPo = 0
            for (i in list.indices) {
                if (list[i].id.toString() == classifId) {
                    list[i].isSelected = true
                    selectPo = i
                }
            }
            // A match past index 0 is pushed to the adapter here; otherwise the first one is marked.
            if (selectPo > 0) {
                topAdapter.selectedPosition = selectPo
            } else {
                list.firstOrNull()?.isSelected = true
                topAdapter.selectedPosition = 0
            }
        } else {
            // With no category id passed in, the first category's id becomes the filter. For
            // example, a first id of 7 gives classifId "7", and an empty list leaves "".
            classifId = list.firstOrNull()?.id?.toString() ?: ""
            list.firstOrNull()?.isSelected = true
            topAdapter.selectedPosition = 0
        }
        // The adapter gets the list after the selection flags are set. The first product page is
        // then loaded with the category id resolved above.
        topAdapter.setData(list)
        listener.setCurrentPage(1)
        loadProducts(1)
        // This one list backs the drawer adapter and is shared by the three click handlers below.
        // Each handler clears and refills it, or walks it, so all of them see the subcategories of
        // the last top category chosen.
        val claisList = ArrayList<SonBean>()
        claisList.clear()
        // getOrNull keeps an empty category list, or a position past its end, from failing; the
        // drawer then starts empty.
        claisList.addAll(list.getOrNull(topAdapter.selectedPosition)?.son ?: emptyList())
        classifAdapter.setData(claisList)
        // Tapping a top category swaps in its subcategories, makes its id the category filter, and
        // reloads from page 1.
        topAdapter.setOnItemClickListener {
            claisList.clear()
            claisList.addAll(it.son)
            setCategoryId(it.id.toString())
            classifAdapter.setData(claisList)
            listener.setCurrentPage(1)
            loadProducts(1)
        }
        // Reset closes the drawer and clears the drawer adapter's selected position and every
        // subcategory's flag.
        findViewById<TextView>(R.id.tv_product_list_cz).setOnClickListener {
            val drl_product_list = findViewById<DrawerLayout>(R.id.drl_product_list)
            val right_drawer_layout =
                findViewById<RelativeLayout>(R.id.right_drawer_layout)
            drl_product_list.closeDrawer(right_drawer_layout)
            classifAdapter.selectedPosition = -1
            // Each subcategory in turn sets classifId to its f_id, so the last one's value wins.
            // With an empty list, classifId stays unchanged.
            for (it in claisList) {
                setCategoryId(it.f_id.toString())
                it.isSelected = false
            }
            classifAdapter.setData(claisList)
            listener.setCurrentPage(1)
            loadProducts(1)
        }
        // Confirm closes the drawer and makes the id of each selected subcategory the filter. If
        // several are selected the last one wins; if none are, the current category id stays. It
        // then reloads page 1.
        findViewById<TextView>(R.id.tv_product_list_wc).setOnClickListener {
            val drl_product_list = findViewById<DrawerLayout>(R.id.drl_product_list)
            val right_drawer_layout =
                findViewById<RelativeLayout>(R.id.right_drawer_layout)
            drl_product_list.closeDrawer(right_drawer_layout)
            claisList.forEach {
                if (it.isSelected) {
                    setCategoryId(it.id.toString())
                }
            }
            listener.setCurrentPage(1)
            loadProducts(1)
        }
    }

    /**
     * 点击加入购物车弹起的商品详情弹框
     * @param product
     */
    private fun showProductDialog(product: ProductBean) {
        // Builds a bottom-anchored, animated dialog that closes on an outside tap and is also
        // passed to DialogHelper.setup.
        val mAlertDialog = AlertDialog.Builder(
            this,
            R.style.AppTheme
        ).create()
        val v = View.inflate(this, R.layout.dialog_product_details, null)
        val w = mAlertDialog.window
        w!!.setGravity(Gravity.BOTTOM)
        w.setWindowAnimations(R.style.AnimationPicker)
        mAlertDialog.setCanceledOnTouchOutside(true)
        DialogHelper.setup(mAlertDialog)
        // The custom view and the window attributes are applied after show(), so they take the
        // place of the dialog's own content and sizing.
        mAlertDialog.show()
        w.setContentView(v)
        val lp = w.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Assigning flags replaces all existing window flags with FLAG_DIM_BEHIND alone. The dim
        // is then set to half strength.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        lp.dimAmount = 0.5f
        w.attributes = lp
        v.findViewById<RecyclerView>(R.id.rv_dialog_product_details).layoutManager =
            FlexboxLayoutManager(this)
        v.findViewById<RecyclerView>(R.id.rv_dialog_product_details).adapter = gwcAdapter
        // Specs are laid out in wrapping rows by the flexbox manager.
        gwcAdapter.setRecyclerView(v.findViewById(R.id.rv_dialog_product_details))
        //接收属性值以集合的方式
        gwcAdapter.setData(product.guige)
        v.findViewById<ImageView>(R.id.img_dialog_product_details_img).loadImage(
            product.pro_pic
        )
        v.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
            "￥" + product.pro_price
        v.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
            "库存：" + product.pro_kucun + "件"
        // img tracks the picture currently shown, so that tapping it opens the same image in the
        // viewer. It starts as the cover and is updated by the selected-spec loop and by spec
        // taps.
        var img = product.pro_pic
        // 遍历属性值的集合，显示已选中的规格
        product.guige.forEach {
            // Any spec already flagged selected overrides image, price, stock and label, and if
            // several are flagged the last one wins. A null or empty spec value falls back to the
            // product's own value; for example, an empty skuprice shows "￥" plus pro_price.
            if (it.isSelected) {
                // 有属性值图片使用属性的图片没有则使用商品封面图片
                if (it.skuimg.isNullOrEmpty()) {
                    v.findViewById<ImageView>(R.id.img_dialog_product_details_img).loadImage(
                        product.pro_pic
                    )
                    img = product.pro_pic
                } else {
                    v.findViewById<ImageView>(R.id.img_dialog_product_details_img).loadImage(
                        it.skuimg
                    )
                    img = it.skuimg
                }
                // 有属性值的价格使用属性的价格没有则使用商品的价格
                if (it.skuprice.isNullOrEmpty()) {
                    v.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
                        "￥" + product.pro_price
                } else {
                    v.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
                        "￥" + it.skuprice
                }
                // 有属性值的库存使用属性的库存没有则使用商品的库存
                if (it.skukucun.isNullOrEmpty()) {
                    v.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                        "库存：" + product.pro_kucun + "件"
                } else {
                    v.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                        "库存：" + it.skukucun + "件"
                }
                v.findViewById<TextView>(R.id.tv_dialog_product_details_guige).text =
                    "已选：" + it.skuname
            }
        }
        // The viewer receives a one-item list under "image_urls", holding whichever image img
        // points to at tap time.
        v.findViewById<ImageView>(R.id.img_dialog_product_details_img).setOnClickListener {
            val intent = Intent()
            val imageList = ArrayList<String>()
            imageList.add(img)
            intent.putExtra(
                "image_urls",
                ArrayList(imageList)
            )
            startActivity(ImagePagerActivity::class.java, intent)
        }
        // 数量 默认为1
        var num = 1
        // 点击商品数量加
        v.findViewById<TextView>(R.id.tv_dialog_product_details_jia).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                // The count is re-read from the text on every tap rather than trusting num, so the
                // field and the variable stay in step. Non-numeric text counts as 1.
                num = v.findViewById<TextView>(R.id.tv_dialog_product_details_num).text.toString()
                    .toIntOrNull() ?: 1
                // There is no upper bound here, so the count can go past the stock shown.
                num++
                v.findViewById<TextView>(R.id.tv_dialog_product_details_num).text =
                    Editable.Factory.getInstance().newEditable(num.toString())
            }
        })
        // 点击商品数量减
        v.findViewById<TextView>(R.id.tv_dialog_product_details_jian).setOnClickListener(object :
            View.OnClickListener {
            // Reads the field like the plus button does.
            override fun onClick(view: View) {
                num = v.findViewById<TextView>(R.id.tv_dialog_product_details_num).text.toString()
                    .toIntOrNull() ?: 1
                // The count floors at 1: "5" becomes 4, "1" and "0" become 1, and non-numeric text
                // becomes 1.
                if (num > 1) {
                    num--
                } else {
                    num = 1
                }
                v.findViewById<TextView>(R.id.tv_dialog_product_details_num).text =
                    Editable.Factory.getInstance().newEditable(num.toString())
            }
        })
        // A spec tap applies the same fallbacks as the initial loop, using the tapped spec. For
        // example, an empty skukucun shows pro_kucun as the stock.
        gwcAdapter.setOnItemClickListener {
            // 有属性值图片使用属性的图片没有则使用商品封面图片
            if (it.skuimg.isNullOrEmpty()) {
                v.findViewById<ImageView>(R.id.img_dialog_product_details_img).loadImage(
                    product.pro_pic
                )
                img = product.pro_pic
            } else {
                v.findViewById<ImageView>(R.id.img_dialog_product_details_img).loadImage(
                    it.skuimg
                )
                img = it.skuimg
            }
            // 有属性值的价格使用属性的价格没有则使用商品的价格
            if (it.skuprice.isNullOrEmpty()) {
                v.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
                    "￥" + product.pro_price
            } else {
                v.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
                    "￥" + it.skuprice
            }
            // 有属性值的库存使用属性的库存没有则使用商品的库存
            if (it.skukucun.isNullOrEmpty()) {
                v.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                    "库存：" + product.pro_kucun + "件"
            } else {
                v.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                    "库存：" + it.skukucun + "件"
            }
            v.findViewById<TextView>(R.id.tv_dialog_product_details_guige).text = "已选：" + it.skuname

        }
        // 关闭弹框
        v.findViewById<ImageView>(R.id.img_dialog_product_details_x).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                mAlertDialog.dismiss()
            }
        })
        // 加入购物车
        v.findViewById<TextView>(R.id.tv_dialog_product_details_gwc).setOnClickListener(object :
            View.OnClickListener {
            // The quantity is taken from the text field at tap time, with non-numeric text
            // counting as 1.
            override fun onClick(view: View?) {
                num = v.findViewById<TextView>(R.id.tv_dialog_product_details_num).text.toString()
                    .toIntOrNull() ?: 1
                // Without a spec selected in the adapter, only a toast appears and the dialog
                // stays open.
                if (gwcAdapter.selectedGuige != null) {
                    if (isLoggedIn()) {
                        if (gwcAdapter.selectedGuige!!.skulistid != null) {
                            addToCart(product, gwcAdapter.selectedGuige!!, num)
                        }
                    } else {
                        this@ProductListActivity.showToast("该功能需登录使用哦！")
                        this@ProductListActivity.startActivity(LoginActivity::class.java)
                    }
                    // The dialog closes both after a cart request and after sending a logged-out
                    // user to login. It also closes when the selected spec has no skulistid, in
                    // which case no request is sent.
                    mAlertDialog.dismiss()
                } else {
                    this@ProductListActivity.showToast("还未选择规格哦！")
                }
            }
        })
        // 隐藏立即下单
        v.findViewById<TextView>(R.id.tv_dialog_product_details_buy).visibility = View.GONE
    }

    /**
     * 添加商品进入购物车
     * @param product
     * @param guige
     * @param num
     */
    private fun addToCart(product: ProductBean, guige: Guige, num: Int) {
        // Posts the cart addition with token, shop, product id, spec id, quantity and price.
        val loadingDialog = showLoadingDialog()
        val map = HashMap<String, String>()
        map["token"] = getToken()
        map["merchant"] = getShopId()
        map["proid"] = product.id.toString()
        map["guigeid"] = guige.skulistid
        map["num"] = num.toString()
        // The price sent is the spec's price when it is present and non-empty, otherwise the
        // product's. For example, skuprice "" sends pro_price.
        map["price"] = if (guige.skuprice.isNullOrEmpty()) product.pro_price else guige.skuprice
        ApiClient.getInstance().post("car", "caradd", map)
            .compose(LoadingTransformer.create(loadingDialog))
            .subscribe(object :
                ResultObserver<BaseResultBean<String>>(this, loadingDialog) {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onFailure(msg: String) {
                    this@ProductListActivity.showToast(msg)
                }

                override fun onSuccess(bean: BaseResultBean<String>) {
                    Logger.log(bean.toString())
                    // The server's message is shown whatever code comes back.
                    this@ProductListActivity.showToast(bean.msg)
                }
            })
    }

    /**
     * 弹出默认排序窗口
     */
    private fun showSortPopup() {
        // The first call builds the options through initSortOptions, which also shows the popup.
        // Later calls reuse sortBeans but still build a new popup each time.
        if (sortBeans.isNullOrEmpty()) {
            initSortOptions()
        } else {
            sortBeanAdapter.setData(sortBeans)
            initPopWindow()
            mCustomPopWindow.showAsDropDown(findViewById<LinearLayout>(R.id.lin_product_list_moren))
        }
        // The item listener is attached after the popup is shown, which works because choosing an
        // option always happens later. Code "3" puts the short label "评论" on the bar; other codes
        // use the option's own name.
        sortBeanAdapter.setOnItemClickListener {
            if (it.no == "3") {
                findViewById<TextView>(R.id.tv_product_list_moren).text = "评论"
            } else {
                findViewById<TextView>(R.id.tv_product_list_moren).text = it.name
            }
            setOrder(it.no)

            // Only the default option clears price and sales sorting and restores the neutral
            // price icon. Choosing "2" with sales "1" and price "1" sends all three: corder 2,
            // sales 1, corder_price 1.
            if (order == "1") {
                setPriceOrder("")
                setSales("")
                findViewById<ImageView>(R.id.img_product_list_jaige).setImageResource(R.drawable.jaige)
            }
            listener.setCurrentPage(1)
            loadProducts(1)
            mCustomPopWindow.dismiss()
        }
    }
}
