/*
 * Shows the personal page: a header with the user's profile, counters and shortcuts, and below it
 * a paged two-column grid of products. loadPersonalData posts the shared page counter to the "vip"
 * endpoint, and bindPersonalData hands the products to setPageData. On page 1 it also fills the
 * header for a logged-in user, while a guest gets placeholder values. Pull-to-refresh, onResume
 * and becoming visible restart at page 1, load-more moves one page on, and a failed request moves
 * back. A product's cart button opens a bottom spec dialog, which can add the chosen spec to the
 * cart through addToCart.
 */
package com.example.jinhaigang.personal

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import com.example.jinhaigang.ImagePagerActivity
import com.example.jinhaigang.R
import com.example.jinhaigang.cart.adapter.HotListAdpter
import com.example.jinhaigang.classif.activity.ProductDetailsActivity
import com.example.jinhaigang.classif.adapter.ProductDetailsDailogAdapter
import com.example.jinhaigang.common.BaseFragment
import com.example.jinhaigang.common.setPageData
import com.example.jinhaigang.common.getShopId
import com.example.jinhaigang.common.getPrefs
import com.example.jinhaigang.common.getShopName
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.common.getUserLogo
import com.example.jinhaigang.common.getUserName
import com.example.jinhaigang.common.isLoggedIn
import com.example.jinhaigang.common.applyTextStyle
import com.example.jinhaigang.common.setUserLogo
import com.example.jinhaigang.common.setUserName
import com.example.jinhaigang.common.showLoadingDialog
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.common.startActivity
import com.example.jinhaigang.login.LoginActivity
import com.example.jinhaigang.model.Guige
import com.example.jinhaigang.model.PersonalBean
import com.example.jinhaigang.model.ProductBean
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.personal.activity.BrowseRecordsActivity
import com.example.jinhaigang.personal.activity.CouponActivity
import com.example.jinhaigang.personal.activity.MessageActivity
import com.example.jinhaigang.personal.activity.MyCollectionActivity
import com.example.jinhaigang.personal.activity.MyMemberActivity
import com.example.jinhaigang.personal.activity.MyOrderActivity
import com.example.jinhaigang.personal.activity.MyProfileActivity
import com.example.jinhaigang.personal.activity.MyPromotionActivity
import com.example.jinhaigang.personal.activity.MyTeamActivity
import com.example.jinhaigang.personal.activity.SetupActivity
import com.example.jinhaigang.personal.activity.WithdrawActivity
import com.example.jinhaigang.util.DialogHelper
import com.example.jinhaigang.util.Logger
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import com.example.jinhaigang.util.ui.LoadMoreScrollView
import com.example.jinhaigang.util.ui.loadImage
import com.google.android.flexbox.FlexboxLayoutManager
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.dialog_product_details.view.*
import kotlinx.android.synthetic.main.fragment_personal.*

class PersonalFragment :BaseFragment() {
    // 1-based index of the product page to request. Refresh, onResume and visibility set it to 1,
    // load-more adds 1, and a failed or non-200 response takes 1 away while it is above 1.
    var page=1
    // List of products already shown, handed to setPageData together with each response's products
    // and the page number.
    private val products=java.util.ArrayList<ProductBean>()
    private val productAdapter by lazy { HotListAdpter() }
    private val gwcAdapter by lazy { ProductDetailsDailogAdapter() }
    // Becomes true only in initView, so a visibility change that comes before the views are set up
    // starts no request, whose callbacks would touch those views.
    private var isDataLoaded = false
    // Gates the reload in onResume. It starts true, becomes false when the fragment is hidden, and
    // becomes true again when it is shown after initView. So resuming while hidden in a pager
    // sends no request.
    private var needsReload = true

    override fun onFragmentPause() {
        super.onFragmentPause()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_personal, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Keeps the product grid from taking focus inside the scrolling page.
        rv_personal_tuijian.setFocusable(false)
        if (needsReload) {
            page=1
            loadPersonalData()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Reads the hint that super has just stored, so it matches isVisibleToUser.
        if (userVisibleHint) {
            if (isDataLoaded) {
                needsReload = true
                page = 1
                loadPersonalData() // 只在真正可见时请求
            }
        } else {
            needsReload = false
        }
    }

    // Sends one request for the current page with the token, shop id and page. Only a code-200
    // result reaches bindPersonalData. A transport failure or another code shows a toast, gives
    // the page back and stops the refresh spinner.
    private fun loadPersonalData() {
        // 加载数据
        val dialog= showLoadingDialog()
        val params=HashMap<String,String>()
        params.put("token",getToken())
        params.put("thisDianpu", getShopId())
        params.put("page", page.toString())
        ApiClient.getInstance().post("vip",params)
            .compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<PersonalBean>>(activity,dialog){
                override fun onSubscribe(disposable: Disposable) {
                    // Adds the subscription to the fragment's disposables container.
                    disposables.add(disposable)
                }

                // Example: load-more moved page from 3 to 4 and the request failed, so page goes
                // back to 3 and the next load-more asks for 4 again. Page 1 is never lowered.
                override fun onFailure(s: String) {
                    this@PersonalFragment.showToast(s)
                    // The page that failed is asked for again on the next load-more.
                    if (page > 1) page--
                    refresh_personal_tuijian.isRefreshing = false
                }

                override fun onSuccess(t: BaseResultBean<PersonalBean>) {
                    Logger.log(t.toString())
                    // Only code 200 binds data. Any other code shows the server message and gives
                    // the page back.
                    if(t.code==200){
                        bindPersonalData(t.data)
                    }else{
                        this@PersonalFragment.showToast(t.msg)
                        if (page > 1) page--
                        refresh_personal_tuijian.isRefreshing = false
                    }
                }

            })
    }

    // Sets up the grid, item and cart clicks, pull-to-refresh and load-more. After this it sets
    // isDataLoaded, so later visibility changes trigger loads.
    override fun initView() {
        isDataLoaded = true
        // 设置RecyclerView
        val horizontalLayoutManager = GridLayoutManager(activity,2)
        rv_personal_tuijian.layoutManager = horizontalLayoutManager
        rv_personal_tuijian.adapter = productAdapter
        // The outer LoadMoreScrollView does the scrolling and reports load-more, so the grid does
        // not scroll on its own.
        rv_personal_tuijian.setNestedScrollingEnabled(false);
        tv_personal_tuijian.applyTextStyle(2, color = R.color.yellowF1)

        // Opens the product page with the tapped item's id under "ProductId".
        productAdapter.setOnItemClickListener {
            val intent= Intent()
            intent.putExtra("ProductId",it.id)
           startActivity(ProductDetailsActivity::class.java,intent)
        }

        // The cart button on a grid item opens the spec picker for that product instead of adding
        // it straight away.
        productAdapter.onGwcClick = {
            showSpecificationDialog(it)
        }
        refresh_personal_tuijian.setOnRefreshListener {
            page=1
           loadPersonalData()
        }
        // The page is raised before the request is sent. onFailure and the non-200 branch lower it
        // again, so a failed page is not skipped.
        loadM_personal_tuijian.setOnLoadMoreListener(object : LoadMoreScrollView.OnLoadMoreListener {
            override fun onLoadMore() {
                page++
                loadPersonalData()
            }

        })
    }

    // setPageData handles the product list for every page. The header is filled only for page 1
    // with a logged-in user. A guest gets the placeholder view on any page. A logged-in user on
    // page 2 or later keeps the header from page 1.
    private fun bindPersonalData(bean: PersonalBean) {
        setPageData(page,refresh_personal_tuijian,rel_personal_tuijian_noData,bean.products,products,productAdapter,loadMoreView = loadM_personal_tuijian)
        if (isLoggedIn()&&page==1) {
            // The double-bang means a logged-in response must carry vip, or binding throws.
            setUserLogo(bean.vip!!.vip_userlogo)
            setUserName(bean.vip!!.gsname)
            // Stores the name and logo read back through the getters in the default prefs under
            // USER_NAME and USER_LOGO.
            getPrefs().edit().putString("USER_NAME", getUserName()).putString("USER_LOGO", getUserLogo()).apply()
            civ_personal_logo.loadImage(getUserLogo())
            tv_personal_name.setText(getUserName())
            // bean.vip needs no double-bang here because the checks above have already smart-cast
            // it to non-null.
            tv_personal_grade.setText("等级：LV"+bean.vip.vip_level)
            // Each badge shows only for a count above zero. Its text is set even when hidden, so a
            // message count of 0 gives a hidden badge holding "0".
            if (bean.message>0){
                tv_personal_xiaoxiNum.setVisibility(View.VISIBLE)
            }else{
                tv_personal_xiaoxiNum.setVisibility(View.GONE)
            }
            tv_personal_xiaoxiNum.setText(bean.message.toString())
            tv_personal_wdsc.setText(bean.collect_num.toString())
            tv_personal_wdtd.setText(bean.team.toString())
            if(bean.order.dfk>0){
                tv_personal_dfkNum.setVisibility(View.VISIBLE)
            }else{
                tv_personal_dfkNum.setVisibility(View.GONE)
            }
            tv_personal_dfkNum.setText(bean.order.dfk.toString())
            if(bean.order.dfh>0){
                tv_personal_dfhNum.setVisibility(View.VISIBLE)
            }else{
                tv_personal_dfhNum.setVisibility(View.GONE)
            }
            tv_personal_dfhNum.setText(bean.order.dfh.toString())
            if(bean.order.dsh>0){
                tv_personal_dshNum.setVisibility(View.VISIBLE)
            }else{
                tv_personal_dshNum.setVisibility(View.GONE)
            }
            tv_personal_dshNum.setText(bean.order.dsh.toString())
            tv_personal_ye.setText(bean.vip.vip_money.toString())
            tv_personal_yhq.setText(bean.coupon.toString())
            tv_personal_mendian.setText(getShopName()+"客服为您诚挚服务，欢迎购买")
            // These listeners replace any that showGuestView set, because both cover the same
            // views. A null or empty kefu_tel makes the tap do nothing.
            tv_personal_kefu.setOnClickListener {
                if(bean.kefu_tel!=null&&bean.kefu_tel.length!=0){
                    requestDial(bean.kefu_tel)
                }
            }
            tv_personal_grade.setOnClickListener {
                startActivity(MyMemberActivity::class.java)
            }
            img_personal_setUp.setOnClickListener{
                startActivity(SetupActivity::class.java)
            }
            img_personal_message.setOnClickListener {
                startActivity(MessageActivity::class.java)
            }
            rel_personal_go.setOnClickListener {
                startActivity(MyProfileActivity::class.java)
            }
            lin_personal_wdsc.setOnClickListener {
                startActivity(MyCollectionActivity::class.java)
            }
            rel_personal_lljl.setOnClickListener {
                startActivity(BrowseRecordsActivity::class.java)
            }
            lin_personal_wdtd.setOnClickListener {
                startActivity(MyTeamActivity::class.java)
            }
            rel_personal_yqhy.setOnClickListener {
                startActivity(MyPromotionActivity::class.java)
            }
            rel_personal_ye.setOnClickListener {
                startActivity(MyPromotionActivity::class.java)
            }
            rel_personal_yhq.setOnClickListener {
                val intent=Intent()
                intent.putExtra("type","PersonalFragment")
                startActivity(CouponActivity::class.java,intent)
            }
            rel_personal_wdqb.setOnClickListener {
                startActivity(MyPromotionActivity::class.java)
            }
            rel_personal_sqtx.setOnClickListener {
                startActivity(WithdrawActivity::class.java)
            }
            // Each order shortcut opens MyOrderActivity with its own "type" string. The values are
            // read by that activity, and both the order row and the all-orders entry pass "0".
            lin_percent_wddd.setOnClickListener {
                val intent=Intent()
                intent.putExtra("type","0")
                startActivity(MyOrderActivity::class.java,intent)
            }
            lin_personal_qb.setOnClickListener {
                val intent=Intent()
                intent.putExtra("type","0")
                startActivity(MyOrderActivity::class.java,intent)
            }
            lin_personal_dfk.setOnClickListener {
                val intent=Intent()
                intent.putExtra("type","1")
                startActivity(MyOrderActivity::class.java,intent)
            }
            lin_personal_dfh.setOnClickListener {
                val intent=Intent()
                intent.putExtra("type","8")
                startActivity(MyOrderActivity::class.java,intent)
            }
            lin_personal_dsh.setOnClickListener {
                val intent=Intent()
                intent.putExtra("type","2")
                startActivity(MyOrderActivity::class.java,intent)
            }
            lin_personal_ywc.setOnClickListener {
                val intent=Intent()
                intent.putExtra("type","3")
                startActivity(MyOrderActivity::class.java,intent)
            }
            lin_personal_sh.setOnClickListener {
                val intent=Intent()
                intent.putExtra("type","6")
                startActivity(MyOrderActivity::class.java,intent)
            }
        }else if (!isLoggedIn()) {
            showGuestView()
        }
    }

    // Resets the header to placeholder values and hides all three order badges and the message
    // badge. Every shortcut it sets, the same twenty views bindPersonalData uses, leads to
    // LoginActivity.
    private fun showGuestView() {
        tv_personal_name.setText("马上登录")
        tv_personal_grade.setText("示例商城")
        civ_personal_logo.setImageResource(R.mipmap.ic_launcher)
        tv_personal_xiaoxiNum.setVisibility(View.GONE)
        tv_personal_wdsc.setText("0")
        tv_personal_wdtd.setText("0")
        tv_personal_dfkNum.setVisibility(View.GONE)
        tv_personal_dfhNum.setVisibility(View.GONE)
        tv_personal_dshNum.setVisibility(View.GONE)
        tv_personal_ye.setText("0")
        tv_personal_yhq.setText("0")
        tv_personal_mendian.setText("示例门店客服为您诚挚服务，欢迎购买")
        tv_personal_kefu.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        tv_personal_grade.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        img_personal_setUp.setOnClickListener{
            startActivity(LoginActivity::class.java)
        }
        img_personal_message.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        rel_personal_go.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        lin_personal_wdsc.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        rel_personal_lljl.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        lin_personal_wdtd.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        rel_personal_yqhy.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        rel_personal_ye.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        rel_personal_yhq.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        rel_personal_wdqb.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        rel_personal_sqtx.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        lin_percent_wddd.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        lin_personal_qb.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        lin_personal_dfk.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        lin_personal_dfh.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        lin_personal_dsh.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        lin_personal_ywc.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
        lin_personal_sh.setOnClickListener {
            startActivity(LoginActivity::class.java)
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    // Builds a bottom-anchored dialog from dialog_product_details. It shows the product's picture,
    // price and stock, updated from the preselected spec or from the spec the user taps. It also
    // holds a quantity stepper and an add-to-cart button. The buy button is hidden.
    private fun showSpecificationDialog(d: ProductBean) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!,R.style.AppTheme)
        val dialog: AlertDialog = builder.create()
        val view: View = View.inflate(activity!!, R.layout.dialog_product_details, null)
        val window: Window = dialog.window!!
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.AnimationPicker)
        dialog.setCanceledOnTouchOutside(true)
        DialogHelper.setup(dialog)
        // The content view is set after show(), because AlertDialog installs its own layout when
        // first shown and would replace a view set earlier.
        dialog.show()
        window.setContentView(view)
        // Sets full width, height fitted to the content and a half-strength dim behind the dialog.
        // Assigning flags replaces all other window flags with FLAG_DIM_BEHIND.
        val layoutParams: WindowManager.LayoutParams = window.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        layoutParams.dimAmount = 0.5f
        window.setAttributes(layoutParams)
        view.rv_dialog_product_details.layoutManager = FlexboxLayoutManager(activity!!)
        view.rv_dialog_product_details.adapter = gwcAdapter
        // gwcAdapter is one lazy instance for the whole fragment, so each dialog rebinds it to the
        // new RecyclerView and replaces its specs with this product's.
        gwcAdapter.setRecyclerView(view.rv_dialog_product_details)
        gwcAdapter.setData(d.guige)
        // Holds the URL of the image currently shown, which the image tap opens in the pager.
        var url=""
        view.img_dialog_product_details_img.loadImage(d.pro_pic)
        view.tv_dialog_product_details_price.text = "￥" + d.pro_price
        view.tv_dialog_product_details_kucun.text = "库存：" + d.pro_kucun + "件"
        url=d.pro_pic
        // Applies every spec whose isSelected is true, with null counting as false. If several are
        // selected, the last one in the list sets the picture, price, stock and label.
        for (guige: Guige in d.guige){
            if (guige.isSelected==true){
                // Each of picture, price and stock falls back to the product's own value when the
                // spec's value is null or empty.
                if(guige.skuimg!=null&&guige.skuimg.length!=0){
                    view.img_dialog_product_details_img.loadImage(guige.skuimg)
                    url=guige.skuimg
                }else{
                    view.img_dialog_product_details_img.loadImage(d.pro_pic)
                    url=d.pro_pic
                }
                if(guige.skuprice!=null&&guige.skuprice.length!=0){
                    view.tv_dialog_product_details_price.text = "￥" + guige.skuprice
                }else{
                    view.tv_dialog_product_details_price.text = "￥" + d.pro_price
                }
                if(guige.skukucun!=null&&guige.skukucun.length!=0){
                    view.tv_dialog_product_details_kucun.text = "库存：" + guige.skukucun + "件"
                }else{
                    view.tv_dialog_product_details_kucun.text = "库存：" + d.pro_kucun + "件"
                }
                view.tv_dialog_product_details_guige.text = "已选：" + guige.skuname
            }
        }
        // The lambda reads url when tapped, so it opens whatever image the last spec choice set,
        // as a one-item list.
        view.img_dialog_product_details_img.setOnClickListener {
            val intent= Intent()
            val list=java.util.ArrayList<String>()
            list.add(url)
            intent.putExtra("image_urls",list)
            startActivity(ImagePagerActivity::class.java,intent)
        }
        // Each tap re-reads the field, so typed edits are honoured. Empty or non-numeric text
        // counts as 1.
        var count=1
        // Never goes below 1. For example "3" becomes 2, "1" stays 1, and "abc" becomes 1.
        view.tv_dialog_product_details_jian.setOnClickListener {
            count = view.tv_dialog_product_details_num.text.toString().toIntOrNull() ?: 1
            if (count > 1) {
                count--
            }else{
                count =1
            }
            view.tv_dialog_product_details_num.setText(Editable.Factory.getInstance().newEditable(count.toString()))
        }
        // Has no upper limit. For example "abc" becomes 2 and "5" becomes 6.
        view.tv_dialog_product_details_jia.setOnClickListener {
            count = view.tv_dialog_product_details_num.text.toString().toIntOrNull() ?: 1
            count++
            view.tv_dialog_product_details_num.setText(Editable.Factory.getInstance().newEditable(count.toString()))
        }

        // Applies the same fallbacks as the preselect loop when the user taps a spec, and changes
        // url to match.
        gwcAdapter.setOnItemClickListener {
            if(it.skuimg!=null&&it.skuimg.length!=0){
                view.img_dialog_product_details_img.loadImage(it.skuimg)
                url=it.skuimg
            }else{
                view.img_dialog_product_details_img.loadImage(d.pro_pic)
                url=d.pro_pic
            }
            if(it.skuprice!=null&&it.skuprice.length!=0){
                view.tv_dialog_product_details_price.text = "￥" + it.skuprice
            }else{
                view.tv_dialog_product_details_price.text = "￥" + d.pro_price
            }
            if(it.skukucun!=null&&it.skukucun.length!=0){
                view.tv_dialog_product_details_kucun.text = "库存：" + it.skukucun + "件"
            }else{
                view.tv_dialog_product_details_kucun.text = "库存：" + d.pro_kucun + "件"
            }
            view.tv_dialog_product_details_guige.text = "已选：" + it.skuname
        }
        view.img_dialog_product_details_x.setOnClickListener {
            dialog.dismiss()
        }
        // Re-reads the quantity and needs a spec selected in the adapter. A logged-in user with a
        // non-null skulistid goes to addToCart. A guest sees a toast and is sent to login. With a
        // spec selected the dialog closes in every case, even when nothing is sent. Without one it
        // stays open and shows a toast.
        view.tv_dialog_product_details_gwc.setOnClickListener {
            count = view.tv_dialog_product_details_num.text.toString().toIntOrNull() ?: 1
            val guige = gwcAdapter.selectedGuige
            if (guige!=null){
                if(isLoggedIn()){
                    if(guige.skulistid!=null){
                       addToCart(d,guige,count)
                    }
                }else{
                    showToast("该功能需登录使用哦！")
                    startActivity(LoginActivity::class.java)
                }
            dialog.dismiss()
            }else{
                showToast("还未选择规格哦！")
            }
        }
        view.tv_dialog_product_details_buy.visibility=View.GONE
    }

    // The price sent is the spec's own skuprice, or the product price when it has none. The
    // server's msg is shown whether or not code is 200.
    private fun addToCart(bean: ProductBean,guige: Guige,i: Int) {
        // Posts to "car"/"caradd" with the token, shop id, product id, spec id, quantity and
        // price. The loading dialog is tied to the request by LoadingTransformer.
        val dialog=showLoadingDialog()
        val params = HashMap<String,Any>()
        params["token"]= getToken()
        params["merchant"]= getShopId()
        params["proid"]=bean.id.toString()
        params["guigeid"]=guige.skulistid
        params["num"]=i.toString()
        params["price"]=if (guige.skuprice.isNullOrEmpty()) bean.pro_price else guige.skuprice
        ApiClient.getInstance().post("car","caradd",params)
            .compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<String>>(activity!!,dialog){
                // Adds the cart request to the same disposables container as the page load.
                override fun onSubscribe(disposable: Disposable) {
                    disposables.add(disposable)
                }
                override fun onFailure(s: String) {
                    this@PersonalFragment.showToast(s)
                }

                override fun onSuccess(t: BaseResultBean<String>) {
                    Logger.log(t.toString())
                    if(t.code==200){
                        this@PersonalFragment.showToast(t.msg)
                    }else{
                        this@PersonalFragment.showToast(t.msg)
                    }
                }

            })
    }
    // From API 23 CALL_PHONE is asked for at runtime through RxPermissions, and only a grant leads
    // to dialNumber. A refusal shows a toast. On older versions it dials at once.
    @SuppressLint("CheckResult")
    private fun requestDial(phone: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val rxPermission = RxPermissions(activity!!)
            rxPermission
                .request(Manifest.permission.CALL_PHONE)
                .subscribe(object : Consumer<Boolean> {
                    override fun accept(aBoolean: Boolean) {
                        if (aBoolean) {
                            dialNumber(phone)
                        } else {
                            this@PersonalFragment.showToast("请授予拨打电话权限")
                        }
                    }
                })
        }else{
            // Pre-Marshmallow
            dialNumber(phone)
        }
    }
    @SuppressLint("MissingPermission")
    private fun dialNumber(s: String) {
        // ACTION_DIAL opens the dialer with the number filled in from a "tel:" URI, and the user
        // places the call.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$s")))
    }
}
