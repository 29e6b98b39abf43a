/*
 * Drives the home tab for the currently selected shop: it loads the home payload page by page,
 * fills the banner, two product lists, an icon grid, a promo image and a flash-sale countdown, and
 * loads the category strip once. `initView` wires the views and adapters and starts both requests,
 * and `onResume` resets `page` to 1 and reloads. A successful home response goes through
 * `setView`, which replaces most sections, merges the paged products and starts a `Timer`. Each
 * second that timer posts a message to `timerHandler`, which calls `tick` and redraws hours,
 * minutes and seconds. Cart buttons in either product list open `specificationDailog`, where a
 * spec and quantity are chosen before `addToCart` posts to the server.
 */
package com.example.jinhaigang.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.example.jinhaigang.ImagePagerActivity
import com.example.jinhaigang.MainActivity
import com.example.jinhaigang.R
import com.example.jinhaigang.cart.adapter.HotListAdpter
import com.example.jinhaigang.classif.activity.ProductDetailsActivity
import com.example.jinhaigang.classif.adapter.ProductDetailsDailogAdapter
import com.example.jinhaigang.common.BaseFragment
import com.example.jinhaigang.common.CommonUtil
import com.example.jinhaigang.home.activity.LimitedTimeActivity
import com.example.jinhaigang.home.activity.ProductListActivity
import com.example.jinhaigang.home.activity.SearchForActivity
import com.example.jinhaigang.home.activity.SelectShopActivity
import com.example.jinhaigang.home.adapter.HomeClassifAdapter
import com.example.jinhaigang.home.adapter.ProductListAdapter
import com.example.jinhaigang.home.adapter.ProductListClassifAdapter
import com.example.jinhaigang.login.LoginActivity
import com.example.jinhaigang.login.WebViewActivity
import com.example.jinhaigang.model.Banner
import com.example.jinhaigang.model.CategoryBean
import com.example.jinhaigang.model.CategoryListBean
import com.example.jinhaigang.model.Guige
import com.example.jinhaigang.model.HomeBean
import com.example.jinhaigang.model.IconBean
import com.example.jinhaigang.model.ProductBean
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.util.Logger
import com.example.jinhaigang.util.TimeUtil
import com.example.jinhaigang.util.DialogHelper
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import com.example.jinhaigang.util.ui.ImageLoader2
import com.google.android.flexbox.FlexboxLayoutManager
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.dialog_product_details.view.*
import kotlinx.android.synthetic.main.fragment_home.*
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class HomeFragment : BaseFragment() {

    /**
     * Horizontal category strip. Its first entry is the synthetic "首页" item built in
     * `loadCategories` with merchant -1, which the click listener in `initView` ignores.
     */
    private val topAdapter by lazy{
        ProductListClassifAdapter(R.layout.item_product_list_classif)
    }
    /**
     * Vertical list filled from `bean.product`. Each successful load replaces its data outright,
     * so it is not paged.
     */
    private val hot1Adapter by lazy{
        ProductListAdapter(R.layout.item_product_list)
    }
    private val classifAdpter by lazy{
        HomeClassifAdapter(R.layout.item_home_classif)
    }
    /**
     * Two-column grid backed by `products`. It is the only list that `CommonUtil.handlePageData`
     * pages.
     */
    private val hot2Adapter by lazy{
        HotListAdpter(R.layout.item_cart_product)
    }
    /**
     * A single spec adapter shared by every dialog that `specificationDailog` opens. Its data and
     * item listener are overwritten each time a dialog is built.
     */
    private val gwcAdapter by lazy{
        ProductDetailsDailogAdapter(R.layout.item_product_details_dailog)
    }

    /**
     * Remaining flash-sale time split into fields. `setView` sets them from `TimeUtil`, and `tick`
     * decrements them once per second. Days are tracked but never displayed.
     */
    private var days : Long = 0
    private var hours : Long = 0
    private var minutes : Long = 0
    private var seconds : Long = 0

    /**
     * Stays null until `setView` finds time remaining. It is cancelled and replaced on every such
     * load, cancelled when the count reaches zero, and cancelled in `onDestroyView`.
     */
    private var countdownTimer : Timer?=null

    /**
     * Receives the timer task's messages. `what == 1` means one second has elapsed. Doing the
     * countdown and view updates here keeps them off the `Timer` thread that posts the message.
     */
    private val timerHandler = object : Handler() {
        override fun handleMessage(message: Message) {
            super.handleMessage(message)
            if (message.what == 1) {
                tick()
                tv_home_hour.text = padTime(hours)
                tv_home_minute.text = padTime(minutes)
                tv_home_second.text = padTime(seconds)
                // 倒计时结束
                if (seconds == 0L&&days==0L&&hours==0L&&minutes==0L) {
                    countdownTimer!!.cancel()
                    tv_home_hour.text = "00"
                    tv_home_minute.text = "00"
                    tv_home_second.text = "00"
                }
            }
        }
    }

    /**
     * Pads to two digits: 7 becomes "07", while 12 stays "12".
     */
    private fun padTime(value: Long): String {
        return if (value >= 10) value.toString() else "0$value"
    }

    /**
     * 当前计时秒
     */
    private fun tick() {
        --seconds
        if (seconds < 0) {
            --minutes
            seconds = 59
            if (minutes < 0) {
                minutes = 59
                --hours
                if (hours < 0) {
                    hours = 23
                    --days
                    if (days < 0) {
                        days = 0
                        hours = 0
                        minutes = 0
                        seconds = 0
                    }
                }
            }
        }
    }

    /**
     * Requires `countdownTimer` to be non-null. The task runs immediately (delay 0) and then every
     * 1000 ms. It only posts a message, because `TimerTask.run` executes on the `Timer`'s
     * background thread.
     */
    private fun startCountdown() {
        val task = object : TimerTask(){
            override fun run() {
                val message = Message.obtain()
                message.what = 1
                timerHandler.sendMessage(message)
            }
        }
        countdownTimer!!.schedule(task, 0, 1000)
    }
    /**
     * Accumulated products behind `hot2Adapter`. `handlePageData` either replaces or appends them
     * depending on `page`.
     */
    private val products = ArrayList<ProductBean>()

    /**
     * Posts "index" with the shop id and the current `page`. `LoadingTransformer` ties the loading
     * dialog to the request. Code 200 leads to `setView`. Any other code, or a failure, shows the
     * message, rolls `page` back and stops the refresh spinner.
     */
    private fun loadHomeData(){
        val dialog = CommonUtil.showLoadingDialog(this)

        val map = HashMap<String,String>()
        map["dianpuid"] = CommonUtil.getDianpuid(this)
        map["page"] = page.toString()
        ApiClient.getInstance().post("index",map)
            .compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<HomeBean>>(activity,dialog){
                // The subscription is kept in disposables so it can be disposed together
                // with the fragment's other requests.
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onFailure(msg: String) {
                    CommonUtil.showToast(this@HomeFragment,msg)
                    // The page that failed is asked for again on the next load-more.
                    if (page > 1) page--
                    refresh_home.isRefreshing = false
                }

                override fun onSuccess(bean : BaseResultBean<HomeBean>){
                    Logger.log(bean.toString())
                    // Example: a load-more moved `page` to 2 and the server answers with a non-200
                    // code. `page` drops back to 1, so the next load-more requests page 2 again.
                    if (bean.code == 200){
                        setView(bean.data)
                    }else{
                        CommonUtil.showToast(this@HomeFragment,bean.msg)
                        if (page > 1) page--
                        refresh_home.isRefreshing = false

                    }
                }

            })
    }

    /**
     * Fetches the category list with `page` fixed at "1". It is called only from `initView`, so
     * resume and pull-to-refresh do not reload categories.
     */
    private fun loadCategories(){
        val dialog = CommonUtil.showLoadingDialog(this)

        val map = HashMap<String,String>()
        map["dianpuid"] = CommonUtil.getDianpuid(this)
        map["page"] = "1"
        ApiClient.getInstance().get("product","category",map)
                .compose(LoadingTransformer.create(dialog))
                .subscribe(object : ResultObserver<BaseResultBean<CategoryListBean>>(activity,dialog){
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onFailure(msg: String) {
                        CommonUtil.showToast(this@HomeFragment,msg)

                    }

                    override fun onSuccess(bean : BaseResultBean<CategoryListBean>){
                        Logger.log(bean.toString())
                        if (bean.code == 200){
                            val list = ArrayList<CategoryBean>()

                            // A synthetic first entry with -1 for id and merchant is prepended.
                            // `selectedPosition = 0` then points at it, and the strip's click
                            // listener skips it because its merchant is -1.
                            list.add(
                                    CategoryBean(
                                            -1,
                                            "",
                                            "首页",
                                            "",
                                            -1,
                                            -1,
                                            -1,
                                            -1,
                                            listOf(),
                                            true
                                    )
                            )
                            list.addAll(bean.data.category)
                            topAdapter.selectedPosition = 0
                            topAdapter.setData(list)

                        }else{
                            CommonUtil.showToast(this@HomeFragment,bean.msg)

                        }
                    }

                })
    }

    /**
     * The page number `loadHomeData` sends. Page 1 makes `handlePageData` start the list over.
     */
    var page = 1
    /**
     * Each return to this fragment restarts from page 1 and re-reads the stored shop name, so the
     * header follows whatever shop is currently saved.
     */
    override fun onResume() {
        super.onResume()
        page = 1
        loadHomeData()
        tv_home_shopName.text = CommonUtil.getShopName(this)

    }
    /**
     * Service phone number from the last home response. Empty means none is available, and tapping
     * the service button then only shows a toast.
     */
    var kefu = ""
    override fun initView(){

        // Switches the host `MainActivity` to tab index 1.
        tv_home_topfenlei.setOnClickListener {
            val activity = activity as MainActivity
            activity.selectTab(1)
        }
        refresh_home.setOnRefreshListener {
            page = 1
            loadHomeData()
        }
        // Load-more increments `page` before requesting. The failure paths in `loadHomeData` undo
        // the increment.
        loadM_home.setOnLoadMoreListener{
            page ++
            loadHomeData()
        }


        rv_home_top.layoutManager =
            LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false)
        rv_home_top.adapter = topAdapter
        topAdapter.setRecyclerView(rv_home_top)
        // Categories with merchant -1 (the synthetic home entry) do nothing. Any other category
        // opens `ProductListActivity` filtered by the category id, with an empty search.
        topAdapter.setOnItemClickListener { bean: CategoryBean ->
            if (bean.merchant != -1){
                val intent = Intent()
                intent.putExtra("searchContent","")
                intent.putExtra("classif",bean.id.toString())
                CommonUtil.jumpTo(this@HomeFragment,ProductListActivity::class.java,intent)
            }
        }
        rv_home_hot1.layoutManager = LinearLayoutManager(activity)
        rv_home_hot1.adapter = hot1Adapter
        // Nested scrolling is turned off for the three inner lists, so these lists do not take
        // part in nested scrolling.
        rv_home_hot1.isNestedScrollingEnabled = false


        rv_home_classif.layoutManager = GridLayoutManager(activity,4)
        rv_home_classif.adapter = classifAdpter
        rv_home_classif.isNestedScrollingEnabled = false


        rv_home_hot2.layoutManager = GridLayoutManager(activity,2)
        rv_home_hot2.adapter = hot2Adapter
        rv_home_hot2.isNestedScrollingEnabled = false


        loadCategories()

        loadHomeData()

        tv_home_shopName.setOnClickListener {
            val intent = Intent()
            intent.putExtra("type","home")
            CommonUtil.jumpTo(this,SelectShopActivity::class.java,intent)
        }

        tv_home_search.setOnClickListener {
            CommonUtil.jumpTo(this,SearchForActivity::class.java)
        }

        // Icon ids 8 to 11 map to fixed destinations, and any other id does nothing. Ids 8 and 10
        // open the same product list with `pro_type` "1" or "2"; id 8 matches the `rel_home_jrsx`
        // shortcut below.
        classifAdpter.setOnItemClickListener{bean: IconBean ->
            when(bean.id){
                8->{
                    val intent = Intent()
                    intent.putExtra("searchContent","")
                    intent.putExtra("classif","")
                    intent.putExtra("pro_type","1")
                    CommonUtil.jumpTo(this@HomeFragment,ProductListActivity::class.java,intent)

                }
                9->{
                    CommonUtil.jumpTo(this@HomeFragment,LimitedTimeActivity::class.java)

                }
                10->{
                    val intent = Intent()
                    intent.putExtra("searchContent","")
                    intent.putExtra("classif","")
                    intent.putExtra("pro_type","2")
                    CommonUtil.jumpTo(this@HomeFragment,ProductListActivity::class.java,intent)

                }
                11->{
                    val intent = Intent()
                    intent.putExtra("title","批量代采")
                    // The web page receives the current shop id as its merchant query parameter.
                    intent.putExtra("url","http://mall.example/api/buy/index.html?merchant=${CommonUtil.getDianpuid(this@HomeFragment)}")
                    CommonUtil.jumpTo(this@HomeFragment,WebViewActivity::class.java,intent)

                }
            }

        }
        rel_home_jrsx.setOnClickListener {
            val intent = Intent()
            intent.putExtra("searchContent","")
            intent.putExtra("classif","")
            intent.putExtra("pro_type","1")
            CommonUtil.jumpTo(this@HomeFragment,ProductListActivity::class.java,intent)
        }
        rel_home_xsth.setOnClickListener {
            val intent = Intent()
            CommonUtil.jumpTo(this@HomeFragment,LimitedTimeActivity::class.java,intent)
        }


        // The phone number is used only when the last home response supplied a non-empty `kefu`.
        tv_home_kefu.setOnClickListener {
            if (kefu.isNotEmpty()){
                callPhone(kefu)
            }else{
                CommonUtil.showToast(this@HomeFragment,"该门店暂无客服电话")
            }
        }

    }

    /**
     * Builds a bottom dialog for one product that shows its image, price, stock and spec chips,
     * lets the user pick a spec and quantity, then adds the item to the cart. The window's content
     * and attributes are set after `show()`, so this view replaces the content `AlertDialog`
     * installs when it is first shown.
     */
    private fun specificationDailog(data: ProductBean){
        val dialog = AlertDialog.Builder(activity!!,R.style.AppTheme).create()
        val view = View.inflate(activity!!, R.layout.dialog_product_details, null)

        val window = dialog.window!!
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.AnimationPicker)
        dialog.setCanceledOnTouchOutside(true)
        DialogHelper.setup(dialog)
        dialog.show()

        window.setContentView(view)
        val params = window.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        params.dimAmount = 0.5f
        window.attributes = params

        view.rv_dialog_product_details.layoutManager = FlexboxLayoutManager(getActivity()!!)
        view.rv_dialog_product_details.adapter = gwcAdapter
        gwcAdapter.setRecyclerView(view.rv_dialog_product_details)


        gwcAdapter.setData(data.guige)


        Log.d("111",data.guige.size.toString())

        ImageLoader2.loadImage(view.img_dialog_product_details_img,data.pro_pic)
        view.tv_dialog_product_details_price.text = "￥"+data.pro_price
        view.tv_dialog_product_details_kucun.text = "库存："+data.pro_kucun+"件"

        // Tracks the image currently displayed, so that tapping it opens the same picture in
        // `ImagePagerActivity`.
        var imageUrl = data.pro_pic

        // For each spec already marked selected, the header takes that spec's image, price and
        // stock, falling back to the product's own values when the spec field is null or empty. If
        // several specs are marked selected, the last one wins.
        for (guige in data.guige){
            if (guige.isSelected){

                if (!guige.skuimg.isNullOrEmpty()){
                    ImageLoader2.loadImage(view.img_dialog_product_details_img,guige.skuimg)
                    imageUrl = guige.skuimg
                }else{
                    ImageLoader2.loadImage(view.img_dialog_product_details_img,data.pro_pic)
                    imageUrl = data.pro_pic
                }
                if (!guige.skuprice.isNullOrEmpty()){
                    view.tv_dialog_product_details_price.text = "￥"+guige.skuprice
                }else{
                    view.tv_dialog_product_details_price.text = "￥"+data.pro_price
                }
                if (!guige.skukucun.isNullOrEmpty()){
                    view.tv_dialog_product_details_kucun.text = "库存："+guige.skukucun+"件"
                }else{
                    view.tv_dialog_product_details_kucun.text = "库存："+data.pro_kucun+"件"
                }
                view.tv_dialog_product_details_guige.text = "已选："+guige.skuname
            }
        }
        view.img_dialog_product_details_img.setOnClickListener {
            val intent = Intent()
            val list = ArrayList<String>()
            list.add(imageUrl)
            intent.putExtra("image_urls",list)
            CommonUtil.jumpTo(this@HomeFragment,ImagePagerActivity::class.java,intent)
        }
        // The quantity is read back from the text field on every click, so typed values count.
        // Non-numeric text is treated as 1, and the minus button never goes below 1 (for example,
        // 1 stays 1 and 3 becomes 2).
        var num = 1
        view.tv_dialog_product_details_jian.setOnClickListener {
            num = view.tv_dialog_product_details_num.text.toString().toIntOrNull() ?: 1
            if (num > 1){
                num --
            }else{
                num = 1
            }
            view.tv_dialog_product_details_num.text = Editable.Factory.getInstance().newEditable(num.toString())
        }

        view.tv_dialog_product_details_jia.setOnClickListener {
            num = view.tv_dialog_product_details_num.text.toString().toIntOrNull() ?: 1
            num ++
            view.tv_dialog_product_details_num.text = Editable.Factory.getInstance().newEditable(num.toString())
        }

        // Choosing a spec applies the same spec-or-product fallback as the preselection loop above
        // and records the new image for the preview.
        gwcAdapter.setOnItemClickListener {

            if (!it.skuimg.isNullOrEmpty()){
                ImageLoader2.loadImage(view.img_dialog_product_details_img,it.skuimg)
                imageUrl = it.skuimg
            }else{
                ImageLoader2.loadImage(view.img_dialog_product_details_img,data.pro_pic)
                imageUrl = data.pro_pic
            }
            if (!it.skuprice.isNullOrEmpty()){
                view.tv_dialog_product_details_price.text = "￥"+it.skuprice
            }else{
                view.tv_dialog_product_details_price.text = "￥"+data.pro_price
            }
            if (!it.skukucun.isNullOrEmpty()){
                view.tv_dialog_product_details_kucun.text = "库存："+it.skukucun+"件"
            }else{
                view.tv_dialog_product_details_kucun.text = "库存："+data.pro_kucun+"件"
            }
            view.tv_dialog_product_details_guige.text = "已选："+it.skuname

        }
        view.img_dialog_product_details_x.setOnClickListener {
            dialog.dismiss()
        }
       // Requires `gwcAdapter.selectedGuige`; without it the user gets a toast and the dialog
       // stays open. With a spec chosen, the dialog closes in both cases: a logged-in user
       // triggers `addToCart` when `skulistid` is non-null, and a logged-out user is sent to
       // `LoginActivity`.
       view.tv_dialog_product_details_gwc.setOnClickListener {

           num = view.tv_dialog_product_details_num.text.toString().toIntOrNull() ?: 1


            if (gwcAdapter.selectedGuige != null){

                if (CommonUtil.isLoggedIn(this@HomeFragment)) {
                    if (gwcAdapter.selectedGuige!!.skulistid != null) {
                        addToCart(
                                data,
                                gwcAdapter.selectedGuige!!,
                                num
                        )
                    }
                }else{
                    CommonUtil.showToast(this@HomeFragment, "该功能需登录使用哦！")
                    CommonUtil.jumpTo(this@HomeFragment, LoginActivity::class.java)
                }

               dialog.dismiss()

           }else{
                CommonUtil.showToast(this@HomeFragment,"还未选择规格哦！")

            }


        }

        // The buy button is hidden, so this dialog offers only add-to-cart alongside the spec
        // list.
        view.tv_dialog_product_details_buy.visibility = View.GONE
        view.rv_dialog_product_details.visibility = View.VISIBLE

    }

    /**
     * Posts car/caradd with the token, shop id, product id, spec id, quantity and price. On
     * success the server's message is shown whatever its code.
     */
    private fun addToCart(bean: ProductBean,guige : Guige,num : Int){
        val dialog = CommonUtil.showLoadingDialog(this)

        val map = HashMap<String,String>()
        map["token"] = CommonUtil.getToken(this)
        map["merchant"] = CommonUtil.getDianpuid(this)
        map["proid"] = bean.id.toString()
        map["guigeid"] = guige.skulistid
        map["num"] = num.toString()
        // The SKU price is sent, or the product price when the spec has none.
        map["price"] = if (guige.skuprice.isNullOrEmpty()) bean.pro_price else guige.skuprice

        ApiClient.getInstance().post("car","caradd",map)
            .compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<String>>(activity!!,dialog){
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onFailure(msg: String) {
                    CommonUtil.showToast(this@HomeFragment,msg)

                }

                override fun onSuccess(bean : BaseResultBean<String>){
                    Logger.log(bean.toString())
                    CommonUtil.showToast(this@HomeFragment,bean.msg)

                }

            })
    }

    /**
     * Applies one home response. Banner, `hot1Adapter`, the icons and `kefu` are replaced
     * outright. The promo image loads only when its URL is non-empty. The countdown is recomputed,
     * the paged list is merged, and click handlers are reassigned on every load.
     */
    private fun setView(bean : HomeBean){


        setBanners(bean.banner ?: listOf())

        hot1Adapter.setData(bean.product)





        classifAdpter.setData(bean.icon)


        kefu = bean.kefu ?: ""

        if (!bean.tehui_img.isNullOrEmpty()){
            Glide.with(this@HomeFragment).asBitmap().apply {
                load(bean.tehui_img)
                apply(
                        RequestOptions().centerCrop()
                                .placeholder(R.drawable.xsth)
                                .error(R.drawable.xsth)
                )
                into(home_tehui)
            }
        }

        // "Now" is formatted as yyyy-MM-dd HH:mm:ss and handed to `TimeUtil` alongside the sale
        // end time. A missing `mstime` passes null through as the end time.
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        val date = Date()
        val now = df.format(date)


        days = TimeUtil.getDays(now,bean.mstime?.mstime_ends)
        hours = TimeUtil.getHours(now, bean.mstime?.mstime_ends)
        minutes = TimeUtil.getMinutes(now,bean.mstime?.mstime_ends)
        seconds = TimeUtil.getSeconds(now, bean.mstime?.mstime_ends)

        // With no time left, zeros are shown and no new timer is started.
        if (days <=0 && hours<=0 && minutes <= 0 && seconds <=0){
            tv_home_hour.text = "00"
            tv_home_minute.text = "00"
            tv_home_second.text = "00"

        }else {
            // The previous timer is cancelled before being replaced, so only one task posts ticks.
            // With two timers running, `tick` would run twice per second.
            if (countdownTimer != null) {
                countdownTimer!!.cancel()
            }
            countdownTimer = Timer()
            startCountdown()
        }


        // page decides whether bean.products replaces or extends products. It is reset to 1 on
        // resume and refresh and increased on load-more.
        CommonUtil.handlePageData(
                this@HomeFragment,
                page,
                refresh_home,
                rel_home_noData,
                bean.products,
                products,
                hot2Adapter,
                loadMoreView = loadM_home
        )

        // Both product lists behave the same way: the cart button opens the spec dialog, and
        // tapping an item opens `ProductDetailsActivity` with its id.
        hot1Adapter.onGwcClick = {
            specificationDailog(it)
        }

        hot1Adapter.setOnItemClickListener {
            val intent = Intent()
            intent.putExtra("ProductId",it.id)
            CommonUtil.jumpTo(this@HomeFragment, ProductDetailsActivity::class.java,intent)

        }

        hot2Adapter.onGwcClick = {
            specificationDailog(it)
        }
        hot2Adapter.setOnItemClickListener {
            val intent = Intent()
            intent.putExtra("ProductId",it.id)
            CommonUtil.jumpTo(this@HomeFragment, ProductDetailsActivity::class.java,intent)
        }

    }

    /**
     * Builds a thumbnail list parallel to `banners`. A null thumbnail becomes an empty string so
     * positions stay aligned, which lets the click position index `banners` directly. A click
     * opens product details only when the banner's link is non-empty, passing the link as
     * `ProductId` and the merchant as `Dianpuid`. Images rotate every 3000 ms.
     */
    private fun setBanners(banners: List<Banner>) {
        val list = ArrayList<String>()
        for (item in banners) {
            list.add(item.thumbnail ?: "")
        }

        this.banner.setOnBannerListener {
            val intent = Intent()
            if (!banners[it].link.isNullOrEmpty()) {
                intent.putExtra("ProductId", banners[it].link.toString())
                intent.putExtra("Dianpuid", banners[it].merchant.toString())

                CommonUtil.jumpTo(this@HomeFragment, ProductDetailsActivity::class.java, intent)
            }
        }

        this.banner.setImages(list).setDelayTime(3000).setImageLoader(GlideImageLoader()).start()
    }
    /**
     * On API 23 and above, `CALL_PHONE` is requested at runtime: granting it dials, refusing it
     * shows a toast. Below 23 the number is dialled directly.
     */
    @SuppressLint("CheckResult")
    private fun callPhone(phone : String){
        if (Build.VERSION.SDK_INT >= 23){
            RxPermissions(activity!!).request(Manifest.permission.CALL_PHONE)
                .subscribe(Consumer {
                    if (it){
                        dialPhone(phone)
                    }else{
                        CommonUtil.showToast(this,"请授予拨打电话权限")
                    }
                })
        }else{
            dialPhone(phone)
        }
    }

    @SuppressLint("MissingPermission")
    private fun dialPhone(phone : String){
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
        startActivity(intent)
    }

    /**
     * Inflates `fragment_home`. The synthetic view references used throughout this class resolve
     * against this layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_home, container, false)

    }

    override fun initData() {
        super.initData()
    }

    /**
     * Cancels the timer and drops any queued tick messages, so the handler does not write to views
     * after they are destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        countdownTimer?.cancel()
        timerHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Image loader for the banner. Each path is loaded through Glide, center-cropped, with its
     * corners rounded to a radius of 8 pixels.
     */
    inner class GlideImageLoader :
        com.youth.banner.loader.ImageLoader() {

        override fun displayImage(context: Context, path: Any, view: ImageView) {

            Glide.with(context).load(path).apply(
                    RequestOptions().transforms(
                        CenterCrop(),
                        RoundedCorners(8)
                    )
                )
                .into(view)
        }

    }
}
