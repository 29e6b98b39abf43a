/*
 * Shows one product's details. loadProductData fetches the product by the intent's ProductId, and
 * bindProduct fills the banner, prices, stock, favourite icon, cart badge and an embedded
 * description page. Favourite taps call addCollect or removeCollect, which change collectState
 * only after the server answers 200. The spec, buy and cart buttons open a bottom dialog where the
 * user picks a spec and sets a quantity through a counter shared with the minus and plus
 * listeners. From there addToCart posts the item, or the buy button passes a PlaceOrderBean list
 * to OrderSettlementActivity; onRestart reloads everything.
 */
package com.example.jinhaigang.classif.activity

import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.example.jinhaigang.ImagePagerActivity
import com.example.jinhaigang.R
import com.example.jinhaigang.cart.activity.CartActivity
import com.example.jinhaigang.classif.adapter.ProductDetailsDailogAdapter
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.showLoadingDialog
import com.example.jinhaigang.common.getShopId
import com.example.jinhaigang.common.getShopName
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.common.isLoggedIn
import com.example.jinhaigang.common.startActivity
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.login.LoginActivity
import com.example.jinhaigang.model.Guige
import com.example.jinhaigang.model.PlaceOrderBean
import com.example.jinhaigang.model.ProdataBean
import com.example.jinhaigang.model.ProductDetailsBean
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.personal.activity.EvaluationActivity
import com.example.jinhaigang.util.DialogHelper
import com.example.jinhaigang.util.Logger
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import com.example.jinhaigang.util.ui.ImageLoader2
import com.example.jinhaigang.util.ui.ScreenUtil
import com.example.jinhaigang.util.ui.SlideImage
import com.google.android.flexbox.FlexboxLayoutManager
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_product_details.*
import java.util.ArrayList
import java.util.HashMap
import kotlin.jvm.internal.Ref

class ProductDetailsActivity : BaseActivity() {
    /**
     * Set from the required ProductId extra in initView, then sent as id, pro_id or proid in every
     * request and used in the description page's query.
     */
    var productId = ""

    /**
     * Optional Dianpuid extra; only loadProductData reads it, while the favourite, cart and order
     * calls always use getShopId().
     */
    private var shopId: String? = null

    /**
     * "0" means not a favourite and any other value means favourite; it comes from the server's
     * is_collect and changes only after add or del returns 200.
     */
    var collectState = "0"

    /**
     * One adapter serves every spec dialog opened on this screen, and the dialog's cart and buy
     * buttons read the chosen spec from its selectedGuige.
     */
    private val adapter by lazy { ProductDetailsDailogAdapter() }

    /**
     * Built on first use in bindBanner, after setContentView has created the pager and indicator
     * views it takes.
     */
    private val slideImage by lazy { SlideImage(vp_product_details, this, lin_vp_product_details) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_details)

    }

    /**
     * Back first walks the description WebView's history; the activity handles the key only when
     * that history is empty.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && web_product_details.canGoBack()) {
            web_product_details.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Refetches when the user returns from another screen, so favourite state, cart count, stock
     * and price show any changes made there.
     */
    override fun onRestart() {
        super.onRestart()
        loadProductData()
    }

    override fun initView() {
        img_head_left.setOnClickListener {
            finish()
        }
        tv_head_title.text = "详情"
        // The extra is required: if it is missing, !! throws a NullPointerException while the
        // screen is set up.
        productId = intent.getStringExtra("ProductId")!!
        shopId = intent.getStringExtra("Dianpuid")
        // Runs after productId and shopId are assigned, because loadProductData reads both.
        loadProductData()
        val paint = tv_product_details_noprice.getPaint()
        // OR keeps the paint's existing flags and adds strike-through, so the market price shows
        // crossed out.
        paint.setFlags(paint.flags or Paint.STRIKE_THRU_TEXT_FLAG)
        tv_product_details_shopNames.text = "由${getShopName()}发货,并提供售后服务"
        // Makes the banner container square, with both width and height set to the screen width.
        val linearParams = rel_vp_product_details.layoutParams
        linearParams.width = ScreenUtil.getScreenWidth(this)
        linearParams.height = ScreenUtil.getScreenWidth(this)
        rel_vp_product_details.layoutParams = linearParams
        // The cart, review and shipping entries are wired once here. The review screen gets
        // productId under the same ProductId key.
        rel_product_details_gwc.setOnClickListener {
            startActivity(CartActivity::class.java)
        }
        tv_product_details_pinglu.setOnClickListener {
            var intent = Intent()
            intent.putExtra("ProductId", productId)
            startActivity(EvaluationActivity::class.java, intent)
        }
        tv_product_details_yunfei.setOnClickListener {
            showServiceDialog()
        }
    }

    private fun loadProductData() {
        // The same loading dialog goes to LoadingTransformer and to ResultObserver for this
        // request; the other request methods here follow the same pattern.
        val dialog = showLoadingDialog()
        val params = HashMap<String, String>()
        params["id"] = productId
        // A shop id from the intent wins over the stored one, e.g. "" or null uses getShopId.
        val dianpuid = if (shopId.isNullOrEmpty()) {
            getShopId()
        } else {
            // 有店铺ID用店铺ID
            shopId!!
        }
        params["dianpuid"] = dianpuid
        params["token"] = getToken()
        // GET product/prodata; the result carries prodata and also the review count pl_num and the
        // cart count car_num.
        ApiClient.getInstance().get("product", "prodata", params)
            .compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<ProductDetailsBean>>(this, dialog) {
                override fun onSubscribe(d: Disposable) {
                    // The subscription joins disposables, shared with the other requests of this
                    // activity.
                    disposables.add(d)
                }

                override fun onSuccess(bean: BaseResultBean<ProductDetailsBean>) {
                    Logger.log(bean.toString())
                    // Only code 200 binds the product. Any other code leaves the views as they
                    // were and shows the server message.
                    if (bean.code == 200) {
                        bindProduct(bean.data)
                    } else {
                        showToast(bean.msg)
                    }
                }

                override fun onFailure(error: String) {
                    showToast(error)
                }
            })

    }

    private fun addCollect() {
        val dialog = showLoadingDialog()
        val params = HashMap<String, String>()
        params["token"] = getToken()
        params["pro_id"] = productId
        // collect_type always carries getShopId(), even when a Dianpuid extra was passed.
        params["collect_type"] = getShopId()
        ApiClient.getInstance().post("Collect", "add", params)
            .compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<String>>(this, dialog) {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(bean: BaseResultBean<String>) {
                    Logger.log(bean.toString())
                    if (bean.code == 200) {
                        // State and icon change only after the server accepts, so the next tap in
                        // bindProduct's listener calls removeCollect.
                        collectState = "1"
                        img_product_details_sc.setImageResource(R.drawable.collect_select)
                    } else {
                        showToast(bean.msg)
                    }
                }

                override fun onFailure(error: String) {
                    showToast(error)
                }
            })

    }

    private fun removeCollect() {
        val dialog = showLoadingDialog()
        val params = HashMap<String, String>()
        params["token"] = getToken()
        params["pro_id"] = productId
        params["collect_type"] = getShopId()
        // Only the delete call sends api_type "1"; its other parameters match addCollect.
        params["api_type"] = "1"
        ApiClient.getInstance().post("Collect", "del", params)
            .compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<String>>(this, dialog) {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(bean: BaseResultBean<String>) {
                    Logger.log(bean.toString())
                    if (bean.code == 200) {
                        // Back to "0", so the next favourite tap calls addCollect again.
                        collectState = "0"
                        img_product_details_sc.setImageResource(R.drawable.collect_unselect)
                    } else {
                        showToast(bean.msg)
                    }
                }

                override fun onFailure(error: String) {
                    showToast(error)
                }

            })

    }

    /**
     * 设置商品页面的webview
     */
    private fun setupProductWebView(arg: String) {
        // setupServiceWebView applies the same settings; only the view and the page loaded differ.
        val settings = web_product_details.settings
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        settings.useWideViewPort = true //将图片调整到适合webview的大小
        settings.loadWithOverviewMode = true

        settings.setSupportZoom(true)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false

        // Caching is off, so every load fetches the page again.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.allowFileAccess = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadsImagesAutomatically = true
        settings.defaultTextEncodingName = "utf-8"

        settings.domStorageEnabled = true

        settings.databaseEnabled = true

        settings.setAppCacheEnabled(true)
        // Client and layer type are set before loadUrl, so they apply to this page load.
        web_product_details.webViewClient = ProductWebViewClient()
        web_product_details.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The page is chosen by productId, passed as the id query parameter.
        web_product_details.loadUrl("http://shop.example/api/product/prodata_h5?id=$productId")

        web_product_details.settings.setJavaScriptEnabled(true)
        web_product_details.setWebChromeClient(WebChromeClient())

    }

    /**
     * Runs on every successful load, including reloads from onRestart. setOnClickListener replaces
     * earlier listeners, so reloads do not stack handlers.
     */
    private fun bindProduct(bean: ProductDetailsBean) {
        val product = bean.prodata
        bindBanner(product.pro_banner)
        // 收藏状态
        collectState = product.is_collect
        // Only "0" shows the empty icon; any other is_collect value shows the product as a
        // favourite.
        if (collectState == "0") {
            img_product_details_sc.setImageResource(R.drawable.collect_unselect)
        } else {
            img_product_details_sc.setImageResource(R.drawable.collect_select)
        }
        rel_product_details_sc.setOnClickListener {
            // Logged-out users get a toast and the login screen, and collectState stays unchanged.
            if (isLoggedIn()) {
                // 收藏
                if (collectState == "0") {
                    addCollect()
                } else {
                    removeCollect()
                }
            } else {
                showToast("该功能需登录使用哦！")
                startActivity(LoginActivity::class.java)
            }
        }

        // 商品名称
        tv_product_details_name.text = product.pro_title
        // 销量
        tv_product_details_xiaoliang.text = "销量：${product.pro_sales_}"
        // 评价
        tv_product_details_pinglu.text = "商品评价（${bean.pl_num}）"
        // 购物车数量
        tv_product_details_gwcNum.text = "${bean.car_num}"
        // The badge shows only when the cart holds at least one item; 0 or less hides it.
        if (bean.car_num > 0) {
            tv_product_details_gwcNum.visibility = View.VISIBLE
        } else {
            tv_product_details_gwcNum.visibility = View.GONE
        }
        //库存
        tv_product_details_kucun.text = "库存：${product.pro_kucun}"
        // 价格
        tv_product_details_price.text = "￥${product.pro_price}"
        tv_product_details_noprice.text = "市场价￥${product.pro_oldprice}"

        // 图文混排
        setupProductWebView("")

        // All three buttons open the same spec dialog for this product, and each tap builds a new
        // dialog.
        tv_product_details_guige.setOnClickListener {
            specificationDailog(product)
        }
        tv_product_details_buy.setOnClickListener {
            specificationDailog(product)
        }
        tv_product_details_gwc.setOnClickListener {
            specificationDailog(product)
        }

    }

    /**
     * A null or empty list still gives one slide with the default image, so setImages always gets
     * at least one view.
     */
    private fun bindBanner(list: List<String>?) {
        val imageViews = mutableListOf<ImageView>()
        if (list != null && list.isNotEmpty()) {
            list.forEach {
                val imageView = ImageView(this)
                ImageLoader2.loadImage(imageView, it)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageViews.add(imageView)
            }
        } else {
            val imageView = ImageView(this)
            imageView.setImageResource(R.drawable.default_img)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageViews.add(imageView)
        }

        slideImage.setImages(imageViews)
        slideImage.setIndicators(R.drawable.dot_select, R.drawable.dot_unselect)
        slideImage.setItemOnClick { }
    }

    /**
     * Same settings as setupProductWebView, but it loads a fixed service page that takes no
     * product id.
     */
    private fun setupServiceWebView(webView: WebView) {
        val settings = webView.settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        settings.useWideViewPort = true //将图片调整到适合webview的大小
        settings.loadWithOverviewMode = true

        settings.setSupportZoom(true)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false

        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.allowFileAccess = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadsImagesAutomatically = true
        settings.defaultTextEncodingName = "utf-8"

        settings.domStorageEnabled = true

        settings.databaseEnabled = true

        settings.setAppCacheEnabled(true)
        webView.webViewClient = ProductWebViewClient()
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.loadUrl("http://shop.example/api/product/profuwu_h5")

        webView.settings.setJavaScriptEnabled(true)
        webView.setWebChromeClient(WebChromeClient())

    }

    private fun showServiceDialog() {
        // A new dialog is built on each tap of the shipping field. It sits at the bottom and
        // closes on an outside touch or on its close icon.
        val dialog = AlertDialog.Builder(this, R.style.AppTheme).create()
        val view = View.inflate(this, R.layout.dialog_fuwu, null)
        val window = dialog.window
        window.setGravity(Gravity.BOTTOM) // 此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.AnimationPicker) // 添加动画
        dialog.setCanceledOnTouchOutside(true)
        // show() comes before setContentView and the attribute changes: AlertDialog installs its
        // own content when first shown, and setting the view afterwards replaces it.
        dialog.show()
        window.setContentView(view)
        val attributes = window.attributes
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Assigning flags replaces all window flags with FLAG_DIM_BEHIND alone; a dimAmount of 0.5
        // darkens the screen behind by half.
        attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        attributes.dimAmount = 0.5f
        window.attributes = attributes
        view.findViewById<ImageView>(R.id.img_dialog_fuwu).setOnClickListener {
            dialog.dismiss()
        }
        val webView = view.findViewById<WebView>(R.id.webV_dialog_fuwu)
        setupServiceWebView(webView)

    }

    /**
     * Builds the spec sheet for one product: spec list, image, price, stock, quantity and the cart
     * and buy buttons. Each call makes a fresh dialog and counter, while the adapter is shared
     * across calls.
     */
    private fun specificationDailog(data: ProdataBean) {
        val dialog = AlertDialog.Builder(this, R.style.AppTheme).create()
        val view = View.inflate(this, R.layout.dialog_product_details, null)
        val window = dialog.window
        window.setGravity(Gravity.BOTTOM) // 此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.AnimationPicker) // 添加动画
        dialog.setCanceledOnTouchOutside(true)
        DialogHelper.setup(dialog)
        dialog.show()
        window.setContentView(view)
        val attributes = window.attributes
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        attributes.dimAmount = 0.5f
        window.attributes = attributes

        val rv = view.findViewById<RecyclerView>(R.id.rv_dialog_product_details)
        // FlexboxLayoutManager lets the spec items flow and wrap across rows.
        rv.layoutManager = FlexboxLayoutManager(this)
        rv.adapter = adapter
        adapter.setRecyclerView(view.findViewById(R.id.rv_dialog_product_details))
        // The adapter gets this product's specs on every opening, so its selection refers to the
        // product shown.
        adapter.setData(data.guige)
        // Tracks the image the header currently shows, so a tap on it opens that image enlarged.
        var imageUrl: String? = null
        ImageLoader2.loadImage(
            view.findViewById<ImageView>(R.id.img_dialog_product_details_img),
            data.pro_pic
        )
        view.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
            "￥${data.pro_price}"
        view.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
            "库存：${data.pro_kucun}件"
        // Set before the loop, so the tap handler has the product picture when no spec is
        // selected.
        imageUrl = data.pro_pic

        //遍历选中规格
        for (guige in data.guige) {
            // Specs that already have isSelected set fill the header here. If several are set, the
            // last one in the list wins, e.g. its price replaces the earlier ones.
            if (guige.isSelected) {
                //有规格图片，就用规格图片，否则用商品图片
                if (!guige.skuimg.isNullOrEmpty()) {
                    ImageLoader2.loadImage(
                        view.findViewById<ImageView>(R.id.img_dialog_product_details_img),
                        guige.skuimg
                    )
                    imageUrl = guige.skuimg //后点击图片放大展示图片
                } else {
                    ImageLoader2.loadImage(
                        view.findViewById<ImageView>(R.id.img_dialog_product_details_img),
                        data.pro_pic
                    )
                    imageUrl = data.pro_pic
                }
                //有规格价格，就用规格价格，否则用商品价格
                if (!guige.skuprice.isNullOrEmpty()) {
                    view.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
                        "￥${guige.skuprice}"
                } else {
                    view.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
                        "￥${data.pro_price}"
                }
                //有规格库存，就用规格库存，否则用商品库存
                if (!guige.skukucun.isNullOrEmpty()) {
                    view.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                        "库存：${guige.skukucun}件"
                } else {
                    view.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                        "库存：${data.pro_kucun}件"
                }

                view.findViewById<TextView>(R.id.tv_dialog_product_details_guige).text =
                    "已选：${guige.skuname}"
            }
        }

        // Each spec tap refreshes the header with the same fallbacks as the loop above: spec
        // image, price and stock where present, product values otherwise.
        adapter.setOnItemClickListener { guige ->
            //有规格图片，就用规格图片，否则用商品图片
            if (!guige.skuimg.isNullOrEmpty()) {
                ImageLoader2.loadImage(
                    view.findViewById<ImageView>(R.id.img_dialog_product_details_img),
                    guige.skuimg
                )
                imageUrl = guige.skuimg
            } else {
                ImageLoader2.loadImage(
                    view.findViewById<ImageView>(R.id.img_dialog_product_details_img),
                    data.pro_pic
                )
                imageUrl = data.pro_pic
            }
            if (!guige.skuprice.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
                    "￥${guige.skuprice}"
            } else {
                view.findViewById<TextView>(R.id.tv_dialog_product_details_price).text =
                    "￥${data.pro_price}"
            }
            if (!guige.skukucun.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                    "库存：${guige.skukucun}件"
            } else {
                view.findViewById<TextView>(R.id.tv_dialog_product_details_kucun).text =
                    "库存：${data.pro_kucun}件"
            }

            view.findViewById<TextView>(R.id.tv_dialog_product_details_guige).text =
                "已选：${guige.skuname}"
        }

        // Opens ImagePagerActivity with a one-item list under image_urls that holds whichever
        // image the header shows now.
        view.findViewById<ImageView>(R.id.img_dialog_product_details_img).setOnClickListener {
            // 图片放大显示
            var intent = Intent()
            val imgUrlList = mutableListOf<String?>()
            imgUrlList.add(imageUrl)
            // Wrapped in java.util.ArrayList, so putExtra stores it as a Serializable.
            intent.putExtra("image_urls", ArrayList(imgUrlList))
            startActivity(ImagePagerActivity::class.java, intent)
        }

        // One mutable Int shared by the minus and plus listeners and the cart and buy buttons;
        // each new dialog starts it at 1.
        val counter = Ref.IntRef()
        counter.element = 1

        view.findViewById<TextView>(R.id.tv_dialog_product_details_jian).setOnClickListener(
            DecrementClickListener(counter,view)
        )
        view.findViewById<TextView>(R.id.tv_dialog_product_details_jia).setOnClickListener(
            IncrementClickListener(counter,view)
        )
        view.findViewById<ImageView>(R.id.img_dialog_product_details_x).setOnClickListener(
            DismissClickListener(dialog)
        )

        view.findViewById<TextView>(R.id.tv_dialog_product_details_gwc).setOnClickListener {
            // The quantity TextView is the source of truth. Text that is not a plain integer, an
            // emptied field too, counts as 1.
            val num = view.findViewById<TextView>(R.id.tv_dialog_product_details_num).text.toString()
            counter.element = num.toIntOrNull() ?: 1
            // Without a selected spec nothing is sent and the dialog stays open. With one, the
            // dialog closes whether the item was added or the user was sent to log in.
            if (adapter.selectedGuige != null) {
                // 加入购物车
                if (isLoggedIn()) {
                    addToCart(data, adapter.selectedGuige!!, counter.element)
                } else {
                    showToast("该功能需登录使用哦！")
                    startActivity(LoginActivity::class.java)
                }
                dialog.dismiss()
            } else {
                showToast("还未选择规格哦！")
            }
        }

        view.findViewById<TextView>(R.id.tv_dialog_product_details_buy).setOnClickListener {
            // The quantity here is counter.element as last written by the minus, plus or cart
            // handlers; unlike the cart button, this handler does not reread the field.
            if (adapter.selectedGuige != null) {
                // 下单
                if (isLoggedIn()) {
                    // The order uses the spec's price (the product's when it has none) and id with
                    // the quantity from the counter.
                    val guige = adapter.selectedGuige!!
                    val goodsList = mutableListOf<PlaceOrderBean>()
                    goodsList.add(
                        PlaceOrderBean(
                            data.id.toString(),
                            counter.element,
                            data.pro_title,
                            data.pro_pic,
                            guige.skuname,
                            if (guige.skuprice.isNullOrEmpty()) data.pro_price else guige.skuprice,
                            guige.skulistid,
                            getShopId(), "0"
                        )
                    )
                    val intent = Intent()
                    // mutableListOf yields a java.util.ArrayList on the JVM, so the cast holds;
                    // the list reaches OrderSettlementActivity under "list".
                    intent.putParcelableArrayListExtra("list", goodsList as ArrayList<PlaceOrderBean>)
                    startActivity(OrderSettlementActivity::class.java, intent)
                } else {
                    showToast("该功能需登录使用哦！")
                    startActivity(LoginActivity::class.java)
                }
                // Closes in both branches, as the cart button does.
                dialog.dismiss()
            } else {
                showToast("还未选择规格哦！")
            }
        }
    }

    /**
     * Cart entry is keyed by the stored shop id, productId and the spec id, with the spec price (the
     * product price when it has none) as the unit price.
     */
    private fun addToCart(product: ProdataBean, guige: Guige, count: Int) {
        val dialog = showLoadingDialog()
        val params = HashMap<String, String>()
        params["token"] = getToken()
        params["merchant"] = getShopId()
        params["proid"] = productId
        params["guigeid"] = guige.skulistid
        params["num"] = count.toString()
        params["price"] = if (guige.skuprice.isNullOrEmpty()) product.pro_price else guige.skuprice
        // POST car/caradd with the loading dialog handled as in the other requests.
        ApiClient.getInstance().post("car", "caradd", params)
            .compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<String>>(this, dialog) {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(bean: BaseResultBean<String>) {
                    Logger.log(bean.toString())
                    // Success and error both just show the server message. The cart badge changes
                    // only when loadProductData runs again, e.g. in onRestart.
                    if (bean.code == 200) {
                        showToast(bean.msg)
                    } else {
                        showToast(bean.msg)
                    }
                }

                override fun onFailure(error: String) {
                    showToast(error)
                }

            })
    }

}
