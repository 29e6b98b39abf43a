/*
 * Hosts the app's four-tab main screen: a ViewPager holds the home, category, cart and personal
 * fragments, and a row of LinearLayout tabs switches pages while updateTabSelection marks the
 * active tab through currentTabView. For logged-in users, initView fetches coupons and the cart
 * count, and a non-empty coupon list opens a dialog whose button posts one claim request per
 * coupon. Every network call creates a loading dialog, hands it to LoadingTransformer and
 * ResultObserver, and adds its Disposable to disposables. Back is handled as a two-press exit with
 * a 3-second window, and onResume sends the user to SelectShopActivity when the saved shop id
 * matches no shop in shopList.
 */
package com.example.jinhaigang

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import com.example.jinhaigang.cart.CartFragment
import com.example.jinhaigang.classif.ClassifFragment
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.BaseFragment
import com.example.jinhaigang.common.isLoggedIn
import com.example.jinhaigang.common.startActivity
import com.example.jinhaigang.common.getShopId
import com.example.jinhaigang.common.shopList
import com.example.jinhaigang.common.showLoadingDialog
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.home.HomeFragment
import com.example.jinhaigang.home.activity.SelectShopActivity
import com.example.jinhaigang.home.adapter.CouponDailogAdapter
import com.example.jinhaigang.login.LoginActivity
import com.example.jinhaigang.model.CarnumBean
import com.example.jinhaigang.model.Coupon
import com.example.jinhaigang.model.MainCouponBean
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.personal.PersonalFragment
import com.example.jinhaigang.util.RxBus
import com.example.jinhaigang.util.Logger
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import com.example.jinhaigang.util.ui.ScreenUtil

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_main.*
import kotlin.system.exitProcess

class MainActivity : BaseActivity() {
    /**
     * Set by the first Back press and cleared by exitHandler 3 seconds later; a Back press while
     * it is true ends the process.
     */
    private var exitPending = false
    /**
     * Updated only by tab clicks in TabClickListener; selectTab leaves it unchanged.
     */
    private var currentIndex = 0
    /**
     * Tab drawn as selected; null until initView's first updateTabSelection call.
     */
    private var currentTabView: ViewGroup? = null
    /**
     * Filled in page order, so a list index is also the ViewPager page index.
     */
    private val tabLayouts = ArrayList<LinearLayout>()
    /**
     * Built once and shared by every coupon dialog, so each showCouponDialog replaces its data
     * with the new list.
     */
    private val couponAdapter: CouponDailogAdapter by lazy {
        CouponDailogAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    /**
     * Any message clears exitPending; the only message sent here is the delayed one from
     * onKeyDown.
     */
    private val exitHandler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            exitPending = false
        }
    }

    /**
     * Example: Back at t=0 arms exitPending and schedules a clear at t=3s; a second Back at t=2s
     * calls finish and exitProcess(0), while one at t=4s just shows the toast again.
     * super.onKeyDown is not called for any key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (!exitPending) {
                exitPending = true
                showToast("再按一次退出程序")
                exitHandler.sendEmptyMessageDelayed(0, 3000)
            } else {
                finish()
                exitProcess(0)
            }
        }
        return false
    }

    /**
     * onRestart runs when the stopped activity returns, so the badge is refetched then, but only
     * for logged-in users.
     */
    override fun onRestart() {
        super.onRestart()
        if (isLoggedIn()) {
            loadCartCount()
        }
    }

    /**
     * Runs on every return to the foreground, so the shop check repeats each time.
     */
    override fun onResume() {
        super.onResume()
        checkShopSelected()
    }

    override fun initView() {
        // The network loads start before the tabs are wired, but their results touch only the
        // badge and the dialog, not the tab list.
        if (isLoggedIn()) {
            loadCoupons()
            loadCartCount()
        }
        tabLayouts.add(lin_main_home)
        tabLayouts.add(lin_main_classif)
        tabLayouts.add(lin_main_cart)
        tabLayouts.add(lin_main_personal)
        // Must stay in the same order as tabLayouts, since both are addressed by the same index.
        var fragList = listOf<BaseFragment>(HomeFragment(), ClassifFragment(), CartFragment(), PersonalFragment())

        vp_main_home.setScrollable(false)
        vp_main_home.adapter = VpMainAdapter(supportFragmentManager, fragList)
        // A limit of 4 with four pages keeps every fragment alive instead of recreating it when
        // its page is left.
        vp_main_home.offscreenPageLimit = 4

        // Selecting tab 0 and then page 0 makes the tab row and the page agree at start.
        updateTabSelection(tabLayouts[0])
        vp_main_home.currentItem = 0

        // Each listener carries its own index and layout, so a click maps straight to one page.
        tabLayouts.forEachIndexed { index, tabLayout ->
            tabLayout.setOnClickListener(TabClickListener(index, tabLayout, this))
        }

        //收到ProductListActivity事件时切换到类目页
        RxBus
                .getInstance()
                .observe("ProductListActivity", Map::class.java)
                .subscribe(object : Observer<Map<*, *>> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // Any map posted under "ProductListActivity" switches to the category tab at
                    // index 1; its contents are ignored.
                    override fun onNext(t: Map<*, *>) {
                        selectTab(1)
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    /**
     * Nested rather than inner, so it holds the activity explicitly; being nested in MainActivity
     * lets it reach private members.
     */
    private class TabClickListener(private val index: Int,
                                   private val layout: LinearLayout,
                                   private val activity: MainActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            activity.vp_main_home.currentItem = index
            activity.updateTabSelection(layout)
            activity.currentIndex = index
        }
    }

    /**
     * 刷新购物车数字
     * < 1 , 数字隐藏
     * > 0 , 显示数字
     */
    fun loadCartCount() {
        // The same dialog goes to the transformer and the observer, which share responsibility for
        // showing and closing it.
        var lod = showLoadingDialog()
        var map = mutableMapOf<String, String>()
        map["token"] = getToken()
        map["dianpuid"] = getShopId()
        ApiClient.getInstance().post("product", "car_num", map)
                .compose(LoadingTransformer.create(lod))
                .subscribe(object : ResultObserver<BaseResultBean<CarnumBean>>(this, lod) {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onFailure(msg: String) {
                        showToast(msg)
                    }

                    override fun onSuccess(t: BaseResultBean<CarnumBean>) {
                        Logger.log(t.toString())
                        if (t.code == 200) {
                            // Example: car_num 3 shows the badge with "3"; car_num 0 or below
                            // hides it with GONE, so it takes no space.
                            if (t.data.car_num > 0) {
                                tv_main_gwcNum.visibility = View.VISIBLE
                                tv_main_gwcNum.text = t.data.car_num.toString()
                            } else {
                                tv_main_gwcNum.visibility = View.GONE
                            }
                        } else showToast(t.msg)
                    }
                })
    }

    /**
     * Needs each tab to have at least two children; children 0 and 1 get the selected state.
     * Example: moving from home to cart deselects home's two children, selects cart's, and stores
     * cart as currentTabView.
     */
    private fun updateTabSelection(tab: ViewGroup) {
        currentTabView?.let {
            // This return leaves updateTabSelection entirely, not just the let block, so tapping
            // the current tab changes nothing.
            if (it == tab) return
            it.getChildAt(0).isSelected = false
            it.getChildAt(1).isSelected = false
        }

        tab.getChildAt(0).isSelected = true
        tab.getChildAt(1).isSelected = true
        currentTabView = tab
    }

    /**
     * The current shop id is sent under the key merchantid; a dialog opens only when the response
     * holds coupons.
     */
    fun loadCoupons() {
        val lod = showLoadingDialog()
        val map = mutableMapOf<String, String>()
        map["token"] = getToken()
        map["merchantid"] = getShopId()
        ApiClient.getInstance().get("coupon", "coupon_list", map)
                .compose(LoadingTransformer.create(lod))
                .subscribe(object : ResultObserver<BaseResultBean<MainCouponBean>>(this, lod) {
                    override fun onFailure(msg: String) {
                        showToast(msg)
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(t: BaseResultBean<MainCouponBean>) {
                        Logger.log(t.toString())
                        if (t.code == 200) {
                            // A null or empty coupon list shows nothing and gives no toast.
                            if (t.data.coupon != null && t.data.coupon.isNotEmpty()) {
                                showCouponDialog(t.data.coupon)
                            }
                        } else showToast(t.msg)
                    }
                })
    }

    /**
     * Lets other code arm or reset the two-press exit state directly.
     */
    fun setExitPending(b: Boolean) {
        exitPending = b
    }

    /**
     * 检查是否已选择分店
     */
    private fun checkShopSelected() {
        val shopId = getShopId()
        // An empty id skips the check entirely, so having no shop chosen never leads to a redirect
        // here.
        if (shopId.isNotEmpty()) {
            var matched = false
            // Example: saved id "12" and shops with userId "7" and "12" give matched = true and no
            // redirect; ids are compared against shop.userId.
            for (shop in shopList()) {
                if (shop.userId == getShopId()) {
                    matched = true
                }
            }
            if (!matched) {
                val intent = Intent()
                intent.putExtra("type", "home")
                startActivity(SelectShopActivity::class.java, intent)
            }
        }
    }

    /**
     * Index must be 0 to 3 or the list lookup throws; currentIndex is not updated here.
     */
    fun selectTab(index: Int) {
        updateTabSelection(tabLayouts[index])
        vp_main_home.currentItem = index
    }

    /**
     * The dialog is sized to 77% of the screen width; example: a 1080 px screen gives 1080 × 0.77
     * = 831.6, truncated to 831.
     */
    private fun showCouponDialog(coupons: List<Coupon>) {
        val view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_coupon, null, false)
        val dialog = AlertDialog.Builder(this)
                .setView(view)
                .create()

        // The attributes are read, edited and written back; the transparent background and zero
        // padding let the inflated layout set the visible edges.
        val lp = dialog.window.attributes
        dialog.window.setBackgroundDrawableResource(R.color.transparent)
        dialog.window.decorView.setPadding(0, 0, 0, 0)
        lp.width = (ScreenUtil.getScreenWidth(this) * 0.77).toInt()
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window.attributes = lp

        dialog.show()

        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_dialog_coupon)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = couponAdapter
        // The adapter is attached only after the dialog is shown; setData then fills it with this
        // call's coupons.
        couponAdapter.setData(coupons)

        view.findViewById<Button>(R.id.btn_dialog_coupon)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (isLoggedIn()) {
                            // One "add" request per coupon, each with its own loading dialog and
                            // toast.
                            coupons.forEach {
                                requestCoupon(it.coupon_id.toString())
                            }
                        } else {
                            // Logged-out users are sent to login instead of claiming; the dialog
                            // closes in both cases.
                            startActivity(LoginActivity::class.java)
                        }
                        dialog.dismiss()
                    }
                })

        view.findViewById<ImageView>(R.id.img_dialog_coupon)
                .setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * Posts a single coupon id with the token; code 200 shows a success toast, any other code
     * shows the server's msg.
     */
    private fun requestCoupon(coupon_id: String) {
        val lod = showLoadingDialog()
        val map = mutableMapOf<String, String>()
        map["token"] = getToken()
        map["coupon_id"] = coupon_id
        ApiClient.getInstance().post("coupon", "add", map)
                .compose(LoadingTransformer.create(lod))
                .subscribe(object : ResultObserver<BaseResultBean<String>>(this, lod) {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onFailure(msg: String) {
                        showToast(msg)
                    }

                    override fun onSuccess(t: BaseResultBean<String>) {
                        Logger.log(t.toString())
                        if (t.code == 200) {
                            showToast("领取成功")
                        } else showToast(t.msg)
                    }
                })
    }
}
