/*
 * Shows a two-level category browser with a product list. The categories request fills a
 * horizontal top list and a vertical sub-category list. The chosen sub-category, or a category
 * that has no sub-categories, sets categoryId, and every paged products request sends it. Taps on
 * the top or left list reset paging to page 1 through the shared RefreshLoadListener and reload
 * products, while that listener asks for further pages. A product row can open a bottom spec
 * dialog: picking a spec updates the image, price, stock and label, two buttons adjust a quantity
 * counter shared with the cart button, and confirming posts an add-to-cart request.
 */
package com.example.jinhaigang.classif

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.example.jinhaigang.ImagePagerActivity
import com.example.jinhaigang.R
import com.example.jinhaigang.classif.activity.ProductDetailsActivity
import com.example.jinhaigang.classif.adapter.ClassifLeftAdapter
import com.example.jinhaigang.classif.adapter.ClassifRightAdapter
import com.example.jinhaigang.classif.adapter.ClassifTopAdapter
import com.example.jinhaigang.classif.adapter.ProductDetailsDailogAdapter
import com.example.jinhaigang.common.BaseFragment
import com.example.jinhaigang.common.CommonUtil
import com.example.jinhaigang.home.activity.SearchForActivity
import com.example.jinhaigang.login.LoginActivity
import com.example.jinhaigang.model.CategoryBean
import com.example.jinhaigang.model.CategoryListBean
import com.example.jinhaigang.model.Guige
import com.example.jinhaigang.model.ProductBean
import com.example.jinhaigang.model.ProductList
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.util.DialogHelper
import com.example.jinhaigang.util.Logger
import com.example.jinhaigang.util.RefreshLoadListener
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import com.example.jinhaigang.util.ui.ImageLoader2
import com.google.android.flexbox.FlexboxLayoutManager
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.dialog_product_details.view.*
import kotlinx.android.synthetic.main.fragment_classif.*
import kotlin.jvm.internal.Ref

class ClassifFragment : BaseFragment() {
    /**
     * Assigned only in setView, after the first products request is issued. Each products response
     * passes it to handlePageData and the list clicks call setCurrentPage on it, so it must be set
     * before either of those runs.
     */
    private lateinit var listener: RefreshLoadListener
    /**
     * Id sent as categoryid on every products request. It stays empty until setView picks the
     * first sub-category, or the first category itself when that category has no sub-categories.
     */
    private var categoryId = ""
    /**
     * Kept so lazyLoad can tell whether categories have arrived. The adapters get the list passed
     * to setView directly, not this copy.
     */
    private val categories = ArrayList<CategoryBean>()
    /**
     * Backing list for rightAdapter. loadProducts hands it to handlePageData with each response
     * and its page number.
     */
    private val products = ArrayList<ProductBean?>()
    private val topAdapter: ClassifTopAdapter by lazy { ClassifTopAdapter() }
    private val leftAdapter: ClassifLeftAdapter by lazy { ClassifLeftAdapter() }
    private val rightAdapter: ClassifRightAdapter by lazy { ClassifRightAdapter() }
    /**
     * One instance serves every spec dialog this fragment opens. Each opening replaces its data
     * with the chosen product's specs and registers a new click handler.
     */
    private val gwcAdapter: ProductDetailsDailogAdapter by lazy { ProductDetailsDailogAdapter() }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_classif, container, false)
    }

    /**
     * Binds each RecyclerView to its layout manager and adapter, and gives the top and left
     * adapters their RecyclerView. Item clicks for the top, left and product lists are wired later
     * in setView, once categories exist.
     */
    override fun initView() {
        rv_classif_top.layoutManager=LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rv_classif_top.adapter=topAdapter
        topAdapter.setRecyclerView(rv_classif_top)
        rv_classif_left.layoutManager=LinearLayoutManager(activity)
        rv_classif_left.adapter=leftAdapter
        leftAdapter.setRecyclerView(rv_classif_left)
        rv_classif_right.layoutManager=LinearLayoutManager(activity)
        rv_classif_right.adapter=rightAdapter
        // The cart icon on a product row opens the spec dialog for that product rather than adding
        // it straight to the cart.
        rightAdapter.setOnGwcClick{
            specificationDailog(it)
        }

        tv_classif_search.setOnClickListener {
            CommonUtil.jumpTo(this, SearchForActivity::class.java)
        }
    }

    /**
     * Fetches categories on the first lazy load. Later loads fetch again only while the list is
     * still empty, as after a failed request or a non-200 code.
     */
    override fun lazyLoad() {
        super.lazyLoad()
        if (categories.isEmpty())
            loadCategories()
    }


    /**
     * Requests the category tree for the current shop, page 1 only. A 200 code goes to setView;
     * any other code, or a transport failure, is shown as a toast.
     */
    private fun loadCategories()
    {
        val loadingDialog =CommonUtil.showLoadingDialog(this)
        val params = HashMap<String, String>()
        params["dianpuid"] = CommonUtil.getDianpuid(this)
        params["page"] = "1"
        ApiClient.getInstance().get("product", "category", params)
            .compose(LoadingTransformer.create(loadingDialog))
            .subscribe(object : ResultObserver<BaseResultBean<CategoryListBean>>(
                activity, loadingDialog
            ) {
                override fun onSubscribe(d: Disposable) {
                    // Collected into disposables along with the fragment's other request
                    // subscriptions.
                    disposables.add(d)
                }

                override fun onFailure(error: String) {
                    CommonUtil.showToast(this@ClassifFragment, error)
                }

                override fun onSuccess(t: BaseResultBean<CategoryListBean>) {
                    Logger.log(t.toString())
                    if (t.code == 200) {
                        setView(t.data.category)
                    } else {
                        CommonUtil.showToast(this@ClassifFragment, t.msg)
                    }
                }
            })
    }


    /**
     * Requests one page of products for the current categoryId. The shop id goes under thisDianpu
     * here, not dianpuid as in loadCategories. On code 200, handlePageData receives the page
     * number, refresh layout, empty-state view, new items, backing list, adapter and listener.
     */
    private fun loadProducts(page:Int) {
        val loadingDialog =CommonUtil.showLoadingDialog(this)
        val params = HashMap<String, String>()
        params["thisDianpu"] = CommonUtil.getDianpuid(this)
        params["page"] = page.toString()
        params["categoryid"] = categoryId
        ApiClient.getInstance().get("product", "index", params)
            .compose(LoadingTransformer.create(loadingDialog))

            .subscribe(object : ResultObserver<BaseResultBean<ProductList>>(
                activity, loadingDialog
            ) {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onFailure(error: String) {
                    CommonUtil.showToast(this@ClassifFragment,error)
                }

                override fun onSuccess(t: BaseResultBean<ProductList>) {
                    Logger.log(t.toString())
                    if (t.code == 200) {
                        CommonUtil.handlePageData(
                            this@ClassifFragment,
                            page,
                            refresh_classif_right,
                            rel_classif_right_noData,
                            t.data.prolist,
                            products,
                            rightAdapter,
                            loadListener = listener
                        )
                    } else {
                        CommonUtil.showToast(this@ClassifFragment, t.msg)
                    }
                }
            })

    }


    /**
     * An empty list shows no categories, and lazyLoad asks for them again while it stays empty.
     */
    private fun setView(list:List<CategoryBean>)
    {
        // The list is stored before the empty check, so lazyLoad sees a non-empty list only once
        // real categories have arrived.
        categories.clear()
        categories.addAll(list)
        if (list.isEmpty()) return
        // 默认选中第一个分类及其第一个子分类
        list.first().isSelected = true
        if(list.first().son.size>0)
        {
            categoryId=list.first().son.first().id.toString()
            list.first().son.first().isSelected = true
        }
        else categoryId=list.first().id.toString()
        // Both lists start highlighted at row 0, matching the flags set just above.
        topAdapter.selectedPosition = 0
        leftAdapter.selectedPosition = 0
        topAdapter.setData(list)
        leftAdapter.setData(list.first().son)
        loadProducts(1)

        // Further pages come from this listener's onLoad, using the page number it tracks. The
        // click handlers below reset that page to 1.
        listener = object : RefreshLoadListener(
            refresh_classif_right,rv_classif_right
        ) {
            override fun onLoad(page: Int) {
                loadProducts(page)
            }

        }

        topAdapter.setOnItemClickListener {
            // Clears the selected flag on every sub-category of every category. After switching
            // top categories, only the new first sub-category stays marked.
            for(category in list)
            {
                for(son in category.son)
                    son.isSelected = false
            }
            // The new left list starts highlighted at row 0. With an empty sub-category list there
            // is nothing to highlight, and categoryId falls back to the top category's own id.
            leftAdapter.selectedPosition = 0
            if(it.son.size>0)
            {
                setCategoryId(it.son.first().id.toString())
                it.son.first().isSelected = true
            }
            else setCategoryId(it.id.toString())

            leftAdapter.setData(it.son)
            // Resetting the listener's page makes later load-more calls count from page 1 of the
            // new category.
            listener.setCurrentPage(1)
            loadProducts(1)
        }

        // Picking a sub-category reloads products from page 1 for its id. The selected flags are
        // not changed here.
        leftAdapter.setOnItemClickListener {
            setCategoryId(it.id.toString())
            listener.setCurrentPage(1)
            loadProducts(1)
        }

        rightAdapter.setOnItemClickListener {
            val intent=Intent()
            // ProductDetailsActivity receives the product id under the ProductId extra.
            intent.putExtra("ProductId",it.id)
            CommonUtil.jumpTo(this, ProductDetailsActivity::class.java,intent)
        }

    }


    /**
     * Price and spec id come from the chosen spec, the price from the product when the spec has
     * none. Success and failure both just toast the server message.
     */
    private fun addToCart(product: ProductBean, guige: Guige, quantity: Int) {

        val loadingDialog = CommonUtil.showLoadingDialog(this)
        // Values are typed Any? because guigeid and the spec price are passed on as read. The cart
        // button calls this only when skulistid is non-null.
        val params = HashMap<String, Any?>()
        params["token"] = CommonUtil.getToken(this)
        params["merchant"] = CommonUtil.getDianpuid(this)
        params["proid"] = product.id.toString()
        params["guigeid"] = guige.skulistid
        params["num"] = quantity.toString()
        params["price"] = if (guige.skuprice.isNullOrEmpty()) product.pro_price else guige.skuprice

        ApiClient.getInstance().post("car", "caradd",params)
            .compose(LoadingTransformer.create(loadingDialog))
            .subscribe(object : ResultObserver<BaseResultBean<String?>>(
                activity!!, loadingDialog
            ) {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onFailure(error: String) {
                    CommonUtil.showToast(this@ClassifFragment, error)
                }

                override fun onSuccess(t: BaseResultBean<String?>) {
                    Logger.log(t.toString())
                    if (t.code == 200) {
                        CommonUtil.showToast(this@ClassifFragment, t.msg)
                    } else {
                        CommonUtil.showToast(this@ClassifFragment, t.msg)
                    }
                }
            })

    }


    /**
     * Builds a bottom-anchored, full-width dialog for one product's specs. It pre-fills the image,
     * price, stock and chosen spec, then wires spec picking, the quantity buttons, image zoom,
     * close and add-to-cart.
     */
    private fun specificationDailog(data: ProductBean) {

        //创建对话框
        val builder= AlertDialog.Builder(activity!!, R.style.AppTheme)

        val dialog = builder.create()

        val view= View.inflate(activity!!, R.layout.dialog_product_details,null)

        val window = dialog.window

        //设置位置
        window.setGravity(Gravity.BOTTOM)

        //设置动画
        window.setWindowAnimations(R.style.AnimationPicker)

        //点击外部取消
        dialog.setCanceledOnTouchOutside(true)

        DialogHelper.setup(dialog)

        //先显示，再设置内容和属性
        dialog.show()

        //将自定义视图设置到dialog中
        window.setContentView(view)

        //获取窗口属性
        val params = window.attributes

        //宽度与屏幕相同
        params.width = ViewGroup.LayoutParams.MATCH_PARENT

        //高度自适应
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT

        //背景变暗
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND

        //设置透明度为0.5
        params.dimAmount = 0.5f

        //设置生效
        window.attributes = params

        // A flex layout lets the spec chips wrap across rows. setData replaces any specs left over
        // from an earlier product.
        view.rv_dialog_product_details.layoutManager = FlexboxLayoutManager(activity!!)
        view.rv_dialog_product_details.adapter = gwcAdapter
        gwcAdapter.setRecyclerView(view.rv_dialog_product_details)
        gwcAdapter.setData(data.guige)

        ImageLoader2.loadImage(view.img_dialog_product_details_img,data.pro_pic)
        view.tv_dialog_product_details_price.text="￥"+data.pro_price
        view.tv_dialog_product_details_kucun.text="库存："+data.pro_kucun+"件"
        // Tracks whichever image is on screen, so tapping it opens that same image. The spec
        // handlers below reassign it.
        var imageUrl = data.pro_pic

        // Shows any spec already flagged as selected. If several are flagged the last one wins; if
        // none is, the product's own image, price and stock stay. Each empty spec field falls back
        // to the product's value: a spec with price 12 but no stock shows ￥12 with the product's
        // stock.
        for(guige in data.guige)
        {
            if(guige.isSelected)
            {
                if (guige.skuimg.isNullOrEmpty())
                {
                    ImageLoader2.loadImage(view.img_dialog_product_details_img,data.pro_pic)
                    imageUrl=data.pro_pic

                }
                else
                {
                    ImageLoader2.loadImage(view.img_dialog_product_details_img,guige.skuimg)
                    imageUrl=guige.skuimg
                }

                if (guige.skuprice.isNullOrEmpty())
                {
                    view.tv_dialog_product_details_price.text="￥"+data.pro_price
                }
                else
                {
                    view.tv_dialog_product_details_price.text="￥"+guige.skuprice
                }

                if (guige.skukucun.isNullOrEmpty())
                {
                    view.tv_dialog_product_details_kucun.text="库存："+data.pro_kucun+"件"
                }
                else
                {
                    view.tv_dialog_product_details_kucun.text="库存："+guige.skukucun+"件"
                }


                view.tv_dialog_product_details_guige.text="已选："+guige.skuname
            }



        }



        view.img_dialog_product_details_img.setOnClickListener {
            val intent= Intent()

            val imgs=ArrayList<String>()
            // The pager gets a one-item list holding only the image currently shown.
            imgs.add(imageUrl)
            intent.putExtra("image_urls", ArrayList(imgs))
            CommonUtil.jumpTo(this, ImagePagerActivity::class.java,intent)
        }


        // The IntRef lets the two quantity listeners and the cart button share one counter. Each
        // of them re-reads the number field first, so a typed value counts.
        val quantity =Ref.IntRef()
        quantity.element=1


        view.tv_dialog_product_details_jian.setOnClickListener(QuantityMinusListener(quantity, view))


        view.tv_dialog_product_details_jia.setOnClickListener(QuantityPlusListener(quantity, view))


        // Picking a spec applies the same fallbacks as the loop above and updates imageUrl for the
        // zoom tap.
        gwcAdapter.setOnItemClickListener{
            if (it.skuimg.isNullOrEmpty())
            {
                ImageLoader2.loadImage(view.img_dialog_product_details_img,data.pro_pic)
                imageUrl=data.pro_pic

            }
            else
            {
                ImageLoader2.loadImage(view.img_dialog_product_details_img,it.skuimg)
                imageUrl=it.skuimg
            }

            if (it.skuprice.isNullOrEmpty())
            {
                view.tv_dialog_product_details_price.text="￥"+data.pro_price
            }
            else
            {
                view.tv_dialog_product_details_price.text="￥"+it.skuprice
            }

            if (it.skukucun.isNullOrEmpty())
            {
                view.tv_dialog_product_details_kucun.text="库存："+data.pro_kucun+"件"
            }
            else
            {
                view.tv_dialog_product_details_kucun.text="库存："+it.skukucun+"件"
            }


            view.tv_dialog_product_details_guige.text="已选："+it.skuname
        }
        view.img_dialog_product_details_x.setOnClickListener(DialogCloseListener(dialog))
        view.tv_dialog_product_details_gwc.setOnClickListener {
            // Number text that does not parse as an integer counts as 1.
            quantity.element=view.tv_dialog_product_details_num.text.toString().toIntOrNull() ?: 1

            // With no spec chosen, the dialog stays open. Otherwise it closes in every case: the
            // item was sent, the user was sent to login, or the spec had no skulistid and nothing
            // was sent.
            if(gwcAdapter.selectedGuige!=null)
            {
                if(CommonUtil.isLoggedIn(this))
                {
                    if(gwcAdapter.selectedGuige!!.skulistid!=null)
                        addToCart(data,gwcAdapter.selectedGuige!!, quantity.element)
                }
                else
                {
                    CommonUtil.showToast(this,"该功能需登录使用哦！")
                    CommonUtil.jumpTo(this, LoginActivity::class.java)
                }

                dialog.dismiss()
            }else
                CommonUtil.showToast(this,"还未选择规格哦！")
        }

        // The buy button is hidden, so this dialog only adds items to the cart.
        view.tv_dialog_product_details_buy.visibility=View.GONE

    }

    /**
     * Sets the id that the next loadProducts call sends. The top and left list clicks use it.
     */
    fun setCategoryId(id:String)
    {
        categoryId=id
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
