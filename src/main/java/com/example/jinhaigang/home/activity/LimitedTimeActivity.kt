/*
 * Shows a paged list of time-limited products for the current shop, a countdown to the sale's end,
 * and a bottom sheet per product where the user picks a spec and quantity and then adds to the
 * cart or goes to checkout. Each successful load calls applyCountdown, which fills the four
 * countdown fields and starts a fresh Timer. The Timer's background task posts message 1 to
 * mHandler, which counts down and redraws on the main thread. mPageNow is shared by refresh,
 * load-more and the response handlers, which give the page back when a load fails.
 */
package com.example.jinhaigang.home.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.example.jinhaigang.ImagePagerActivity
import com.example.jinhaigang.R
import com.example.jinhaigang.classif.activity.OrderSettlementActivity
import com.example.jinhaigang.classif.adapter.ProductDetailsDailogAdapter
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.getShopId
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.common.isLoggedIn
import com.example.jinhaigang.common.startActivity
import com.example.jinhaigang.common.setPageData
import com.example.jinhaigang.common.showLoadingDialog
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.home.adapter.LimitedTimeAdapter
import com.example.jinhaigang.login.LoginActivity
import com.example.jinhaigang.model.Guige
import com.example.jinhaigang.model.LimitedTimeBean
import com.example.jinhaigang.model.PlaceOrderBean
import com.example.jinhaigang.model.ProductBean
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.util.DialogHelper
import com.example.jinhaigang.util.Logger
import com.example.jinhaigang.util.TimeUtil
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import com.example.jinhaigang.util.ui.loadImage
import com.google.android.flexbox.FlexboxLayoutManager
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_limited_time.*
import kotlinx.android.synthetic.main.dialog_product_details.view.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * 首页模块 - 限时特惠页面
 * 
 * 功能说明：
 * - 展示限时特惠商品列表
 * - 倒计时显示活动剩余时间
 * - 商品规格选择和加购/下单
 * - 下拉刷新和上拉加载更多
 */
class LimitedTimeActivity : BaseActivity() {

    // 倒计时相关变量
    private var days: Long = 0L
    /**
     * Only hours, minutes and seconds are drawn. Days take part only in the borrow chain of
     * decrementCountdown and in the end-of-sale checks.
     */
    private var hours: Long = 0L
    private var minutes: Long = 0L
    private var seconds: Long = 0L
    /**
     * A new Timer is made in applyCountdown for each countdown, because a cancelled
     * java.util.Timer cannot schedule tasks again. It stays null until the first load that still
     * has time left.
     */
    private var timer: Timer? = null
    
    // 分页相关
    var mPageNow = 1
    
    // 数据源
    private val mData = ArrayList<ProductBean>()
    /**
     * One adapter instance serves the whole activity. Every spec sheet rebinds it to its own
     * RecyclerView and spec list, and the add-to-cart and buy buttons read its selectedGuige.
     */
    private val specAdapter by lazy { ProductDetailsDailogAdapter() }
    
    // 商品列表适配器
    private val mTHDAdapter by lazy { LimitedTimeAdapter() }

    /**
     * 倒计时Handler
     * 每秒更新倒计时显示，并处理倒计时结束逻辑
     */
    private val mHandler = object : Handler() {
        // The handler is built with the no-argument constructor while the activity is created on
        // the main thread. Messages posted from the Timer thread are therefore handled on the main
        // thread, where views may be touched.
        @SuppressLint("SetTextI18n")
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            
            // 定时器消息类型
            if (msg.what == 1) {
                // Each message is one tick, and the fields drop by a second before they are drawn.
                // The first tick fires at once through schedule(task, 0, 1000), so it already
                // shows one second less than the computed time.
                decrementCountdown()
                
                // 显示时间（时、分、秒）
                tv_limited_time_shi.text = formatTwoDigits(hours)
                tv_limited_time_fen.text = formatTwoDigits(minutes)
                tv_limited_time_miao.text = formatTwoDigits(seconds)
                
                // 时间结束处理：清零并取消定时器
                if (seconds == 0L && days == 0L && hours == 0L && minutes == 0L) {
                    // Cancelling the timer once all four fields reach zero stops further ticks. An
                    // extra queued tick would still draw 00, because decrementCountdown clamps
                    // everything back to zero.
                    timer!!.cancel()
                    tv_limited_time_shi.text = "00"
                    tv_limited_time_fen.text = "00"
                    tv_limited_time_miao.text = "00"
                }
            }
        }
    }

    /**
     * 递减倒计时（从后往前借位）
     * 逻辑：秒->分->时->天，逐级递减，全部用完后归零
     */
    private fun decrementCountdown() {
        // This borrows like a clock. Starting from 1 day 00:00:00, seconds go to -1, then minutes
        // to -1 (seconds 59), hours to -1 (minutes 59), and days to 0 (hours 23), giving 0 days
        // 23:59:59. Starting from all zeros, the chain runs down to days -1 and every field is
        // reset to 0.
        seconds -= 1
        if (seconds < 0) {
            minutes -= 1
            seconds = 59
            if (minutes < 0) {
                minutes = 59
                hours -= 1
                if (hours < 0) {
                    hours = 23
                    days -= 1
                    if (days < 0) {
                        // 所有时间归零
                        days = 0L
                        hours = 0L
                        minutes = 0L
                        seconds = 0L
                    }
                }
            }
        }
    }

    /**
     * 加载商品列表数据
     */
    private fun loadProducts() {
        val progressDialog = showLoadingDialog()
        
        val params = HashMap<String, String>()
        // The shop id and the 1-based page are the only query parameters. The caller has already
        // set mPageNow: 1 for the first load and for refresh, one higher for load-more.
        params["thisDianpu"] = getShopId()
        params["page"] = mPageNow.toString()
        
        ApiClient.getInstance().get("product", "tehui", params)
            .compose(LoadingTransformer.create(progressDialog))
            .subscribe(object : ResultObserver<BaseResultBean<LimitedTimeBean>>(this, progressDialog) {
                
                override fun onSubscribe(d: Disposable) {
                    // The subscription is kept in the activity's disposables collection, alongside
                    // the cart request made in addToCart.
                    disposables.add(d)
                }

                override fun onFailure(msg: String) {
                    showToast(msg)
                    // The page that failed is asked for again on the next pull-up.
                    if (mPageNow > 1) mPageNow -= 1
                    // This stops the pull-to-refresh spinner in case the failed load was a
                    // refresh.
                    refresh_limited_time.isRefreshing = false
                }

                override fun onSuccess(baseBean: BaseResultBean<LimitedTimeBean>) {
                    // Every response is logged before its code is checked. A code of 200 restarts
                    // the countdown from that page's mstime, so load-more pages re-sync it as
                    // well.
                    Logger.log(baseBean.toString())
                    
                    // Only code 200 is treated as success; any other code shows the server
                    // message and gives the page back.
                    if (baseBean.code == 200) {
                        // 应用倒计时数据
                        applyCountdown(baseBean.data)
                        
                        // 设置分页展示
                        setPageData(
                            mPageNow,
                            refresh_limited_time,
                            rel_limited_time_noData,
                            baseBean.data.prolist,
                            mData,
                            mTHDAdapter,
                            false,
                            loadM_limited_time
                        )
                    } else {
                        showToast(baseBean.msg)
                        if (mPageNow > 1) mPageNow -= 1
                        // The spinner is stopped here too, because setPageData is not reached on
                        // this branch.
                        refresh_limited_time.isRefreshing = false
                    }
                }
            })
    }

    /**
     * 启动倒计时定时器
     */
    private fun startCountdown() {
        // TimerTask.run executes on the Timer's own thread. It only posts message 1 and leaves all
        // field and view updates to mHandler.
        val task = object : TimerTask() {
            override fun run() {
                val message = Message.obtain()
                message.what = 1
                mHandler.sendMessage(message)
            }
        }
        // timer must be set before this is called, which applyCountdown does just beforehand. The
        // task first runs with no delay and then every 1000 ms.
        timer!!.schedule(task, 0, 1000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_limited_time)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer and clearing the handler's queue keeps any tick from touching views
        // after destroy. timer may still be null if no countdown ever started.
        timer?.cancel()
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * 初始化视图
     */
    override fun initView() {
        // 返回按钮点击事件
        img_head_left.setOnClickListener {
            finish()
        }
        
        // 设置标题
        tv_head_title.text = "限时特惠"
        
        // 配置商品列表
        rv_limited_time.layoutManager = LinearLayoutManager(this)
        rv_limited_time.adapter = mTHDAdapter
        // The list does not run nested scrolling itself, which leaves scroll gestures to the
        // surrounding layout.
        rv_limited_time.isNestedScrollingEnabled = false
        
        // 首次加载数据
        loadProducts()
        
        // 下拉刷新事件
        refresh_limited_time.setOnRefreshListener {
            // A refresh restarts at page 1 and, on success, also reloads the countdown.
            mPageNow = 1
            loadProducts()
        }
        
        // 上拉加载更多事件
        loadM_limited_time.setOnLoadMoreListener {
            // The page is advanced before the request. Both failure paths in loadProducts undo
            // this step.
            mPageNow += 1
            loadProducts()
        }
        
        // 商品点击事件 - 显示商品详情对话框
        mTHDAdapter.onGoClick = { bean ->
            showProductDialog(bean)
        }
    }

    /**
     * 应用倒计时数据
     * 解析活动结束时间并计算剩余时间
     * 
     * @param bean 限时特惠数据（包含mstime时间信息）
     */
    private fun applyCountdown(bean: LimitedTimeBean) {
        // 获取当前时间
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        // The current time is formatted as yyyy-MM-dd HH:mm:ss text and handed to TimeUtil with
        // mstime_ends as the two ends of the span.
        val now = simpleDateFormat.format(Date())
        
        // 获取活动结束时间
        val end = bean.mstime.mstime_ends
        
        // 计算剩余时间（天、时、分、秒）
        days = TimeUtil.getDays(now, end)
        // Each part comes from its own TimeUtil call on the same two strings.
        hours = TimeUtil.getHours(now, end)
        minutes = TimeUtil.getMinutes(now, end)
        seconds = TimeUtil.getSeconds(now, end)
        
        // 如果时间已过，显示00
        if (days <= 0L && hours <= 0L && minutes <= 0L && seconds <= 0L) {
            // An end time already reached shows 00 and starts no timer.
            tv_limited_time_shi.text = "00"
            tv_limited_time_fen.text = "00"
            tv_limited_time_miao.text = "00"
        } else {
            // 取消旧定时器并启动新定时器
            if (timer != null) {
                // The old timer is cancelled so that two timers never decrement the same fields. A
                // fresh Timer is then made, since a cancelled one rejects new schedules.
                timer?.cancel()
                timer = null
            }
            timer = Timer()
            startCountdown()
        }
    }

    /**
     * 格式化两位数字（不足两位补0）
     * 
     * @param num 数字
     * @return 格式化后的字符串，如：01、10
     */
    private fun formatTwoDigits(num: Long): String {
        // Single digits are padded with a leading zero: 7 gives 07, 0 gives 00, and 12 stays 12.
        return if (num >= 10) num.toString()
        else {
            "0" + num
        }
    }
    
    /**
     * 显示商品详情对话框
     * 用户可以选择规格、数量，并加入购物车或直接购买
     * 
     * @param bean 商品数据对象
     */
    private fun showProductDialog(bean: ProductBean) {
        // The dialog uses the app theme and is turned into a full-width sheet anchored to the
        // bottom, with its own window animation.
        val dialog = AlertDialog.Builder(this, R.style.AppTheme).create()
        val inflate = View.inflate(this, R.layout.dialog_product_details, null)
        val window = dialog.window
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.AnimationPicker)
        dialog.setCanceledOnTouchOutside(true)
        DialogHelper.setup(dialog)
        dialog.show()
        // The layout is set after show() because showing an AlertDialog installs its own content
        // into the window, which would replace a view set earlier.
        window.setContentView(inflate)

        val layoutParams = window.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Assigning flags replaces every window flag with FLAG_DIM_BEHIND alone. Together with
        // dimAmount 0.5, this darkens the screen behind the sheet by half.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        layoutParams.dimAmount = 0.5f
        window.attributes = layoutParams

        // 设置规格选择列表
        inflate.rv_dialog_product_details.layoutManager = FlexboxLayoutManager(this)
        inflate.rv_dialog_product_details.adapter = specAdapter
        specAdapter.setRecyclerView(inflate.rv_dialog_product_details)
        // The shared adapter held the previous product's specs until this call gives it this
        // product's list.
        specAdapter.setData(bean.guige)
        
        val img: ImageView = inflate.findViewById(R.id.img_dialog_product_details_img)
        img.loadImage(bean.pro_pic)
        // imgUrl follows whichever picture the sheet currently shows, so the full-screen viewer
        // opens the spec image once a spec that has one is chosen.
        var imgUrl = bean.pro_pic
        
        val price: TextView = inflate.findViewById(R.id.tv_dialog_product_details_price)
        price.text = "￥" + bean.pro_price
        
        val kc: TextView = inflate.findViewById(R.id.tv_dialog_product_details_kucun)
        kc.text = "库存：" + bean.pro_kucun + "件"
        
        // 根据默认选中的规格更新显示
        bean.guige.forEach { gg ->
            if (gg.isSelected) {
                // A preselected spec overrides the product's picture, price and stock one field at
                // a time, and each field falls back to the product value when null or empty. If
                // several specs are marked selected, the last one wins.
                if (!gg.skuimg.isNullOrEmpty()) {
                    img.loadImage(gg.skuimg)
                    imgUrl = gg.skuimg
                } else {
                    img.loadImage(bean.pro_pic)
                    imgUrl = bean.pro_pic
                }
                if (!gg.skumsprice.isNullOrEmpty()) {
                    price.text = "￥" + gg.skumsprice
                } else {
                    price.text = "￥" + bean.pro_price
                }
                if (!gg.skukucun.isNullOrEmpty()) {
                    kc.text = "库存：" + gg.skukucun + "件"
                } else {
                    kc.text = "库存：" + bean.pro_kucun + "件"
                }
                val guige: TextView = inflate.findViewById(R.id.tv_dialog_product_details_guige)
                guige.text = "已选：" + gg.skuname
            }
        }

        img.setOnClickListener {
            val intent = Intent()
            val list = ArrayList<String?>()
            // The viewer gets a one-item list holding the image that imgUrl names at the moment of
            // the click.
            list.add(imgUrl)
            intent.putExtra("image_urls", list)
            startActivity(ImagePagerActivity::class.java, intent)
        }
        
        // 数量选择
        var i = 1
        val jian: TextView = inflate.findViewById(R.id.tv_dialog_product_details_jian)
        // The listeners get a copy of i, so they never change this local. They edit the quantity
        // text, which the cart and buy buttons read back into i.
        jian.setOnClickListener(QuantityDecrementListener(i, inflate))
        val jia: TextView = inflate.findViewById(R.id.tv_dialog_product_details_jia)
        jia.setOnClickListener(QuantityIncrementListener(i, inflate))
        
        // 规格选择回调
        specAdapter.setOnItemClickListener { gg ->
            if (!gg.skuimg.isNullOrEmpty()) {
                // Picking a spec applies the same fallbacks as the preselected spec: the spec's
                // image, price and stock when present, otherwise the product's.
                img.loadImage(gg.skuimg)
                imgUrl = gg.skuimg
            } else {
                img.loadImage(bean.pro_pic)
                imgUrl = bean.pro_pic
            }
            if (!gg.skumsprice.isNullOrEmpty()) {
                price.text = "￥" + gg.skumsprice
            } else {
                price.text = "￥" + bean.pro_price
            }
            if (!gg.skukucun.isNullOrEmpty()) {
                kc.text = "库存：" + gg.skukucun + "件"
            } else {
                kc.text = "库存：" + bean.pro_kucun + "件"
            }
            val guige: TextView = inflate.findViewById(R.id.tv_dialog_product_details_guige)
            guige.text = "已选：" + gg.skuname
        }
        
        // 关闭对话框
        val closeBtn: ImageView = inflate.findViewById(R.id.img_dialog_product_details_x)
        closeBtn.setOnClickListener(DismissDialogListener(dialog))
        
        // 加入购物车
        val addCart: TextView = inflate.findViewById(R.id.tv_dialog_product_details_gwc)
        addCart.setOnClickListener {
            val numText: TextView = inflate.findViewById(R.id.tv_dialog_product_details_num)
            // Quantity text that is not a plain integer counts as 1.
            i = numText.text.toString().toIntOrNull() ?: 1
            
            // A spec must be chosen first, then login is checked. The sheet closes after either
            // login branch, but stays open when no spec is chosen so the user can pick one.
            if (specAdapter.selectedGuige != null) {
                if (isLoggedIn()) {
                    val guige = specAdapter.selectedGuige!!
                    // A chosen spec without skulistid sends no request, and the sheet still closes
                    // below.
                    if (guige.skulistid != null) {
                        addToCart(bean, specAdapter.selectedGuige!!, i)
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
        
        // 立即购买
        val buy: TextView = inflate.findViewById(R.id.tv_dialog_product_details_buy)
        buy.setOnClickListener {
            val numText: TextView = inflate.findViewById(R.id.tv_dialog_product_details_num)
            i = numText.text.toString().toIntOrNull() ?: 1
            
            if (specAdapter.selectedGuige != null) {
                if (isLoggedIn()) {
                    val guige = specAdapter.selectedGuige!!
                    // Buying now sends a one-item list priced from the selected spec, or from the
                    // product price that the sheet shows when the spec has no sale price.
                    val list = ArrayList<PlaceOrderBean>()
                    list.add(
                        PlaceOrderBean(
                            bean.id.toString(),
                            i,
                            bean.pro_title,
                            bean.pro_pic,
                            guige.skuname,
                            if (guige.skumsprice.isNullOrEmpty()) bean.pro_price else guige.skumsprice,
                            guige.skulistid,
                            getShopId(),
                            "1"
                        )
                    )
                    // Checkout receives the one-item list under "list" and a fixed special_order
                    // of "2". The cart is not touched on this path.
                    val intent = Intent()
                    intent.putParcelableArrayListExtra("list", list)
                    intent.putExtra("special_order", "2")
                    startActivity(OrderSettlementActivity::class.java, intent)
                } else {
                    showToast("该功能需登录使用哦！")
                    startActivity(LoginActivity::class.java)
                }
                dialog.dismiss()
            } else {
                showToast("还未选择规格哦！")
            }
        }
    }
    
    /**
     * 添加商品到购物车
     * 调用购物车添加接口
     * 
     * @param bean 商品数据
     * @param guige 选中的规格
     * @param i 购买数量
     */
    private fun addToCart(bean: ProductBean, guige: Guige, i: Int) {
        val progressDialog = showLoadingDialog()
        val params = HashMap<String, Any?>()
        // This is reached only after isLoggedIn passed in the sheet, so the token belongs to the
        // logged-in user.
        params["token"] = getToken()
        params["merchant"] = getShopId()
        params["proid"] = bean.id.toString()
        params["guigeid"] = guige.skulistid
        params["num"] = i.toString()
        // The map allows null values, so a spec without skulistid is still sent as is. A spec
        // without skumsprice sends the product price that the sheet shows.
        params["price"] = if (guige.skumsprice.isNullOrEmpty()) bean.pro_price else guige.skumsprice
        
        ApiClient.getInstance().post("car", "caradd", params)
            .compose(LoadingTransformer.create(progressDialog))
            .subscribe(object : ResultObserver<BaseResultBean<String>>(this, progressDialog) {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onFailure(msg: String) {
                    showToast(msg)
                }

                override fun onSuccess(baseBean: BaseResultBean<String>) {
                    Logger.log(baseBean.toString())
                    
                    // Either code only shows the server's msg. The sheet has already closed, and
                    // nothing on the page is reloaded.
                    if (baseBean.code == 200) {
                        showToast(baseBean.msg)
                    } else {
                        showToast(baseBean.msg)
                    }
                }
            })
    }
}
