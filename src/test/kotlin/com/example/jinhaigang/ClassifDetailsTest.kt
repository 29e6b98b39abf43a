/*
 * Checks the categories tab and the product details screen through their views. The categories tab
 * fills only when shown, tracks the selected top and left entries, and lists the products of the
 * current choice. The details screen shows product facts, counts and images, and records the view.
 * It also covers collecting, buying now, adding to the cart and stepping back inside its
 * description page. names reads every product title in a list, and details opens a product by id.
 */
package com.example.jinhaigang

import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import com.example.jinhaigang.cart.activity.CartActivity
import com.example.jinhaigang.classif.activity.OrderSettlementActivity
import com.example.jinhaigang.classif.activity.ProductDetailsActivity
import com.example.jinhaigang.home.activity.SearchForActivity
import com.example.jinhaigang.login.LoginActivity
import com.example.jinhaigang.model.PlaceOrderBean
import com.example.jinhaigang.personal.activity.BrowseRecordsActivity
import com.example.jinhaigang.personal.activity.EvaluationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Categories tab, product details. */
@RunWith(RobolectricTestRunner::class)
class ClassifDetailsTest : StubTest() {

    private fun android.app.Activity.names(list: Int): List<String> {
        val rv = findViewById<RecyclerView>(list)
        // Reads the title of each row in adapter order, so the assertions below also check the
        // order.
        return (0 until rv.adapter!!.itemCount).map { rv.itemAt(it).text(R.id.tv_item_classif_righ_name) }
    }

    private fun details(id: String = "1"): ProductDetailsActivity =
        start(ProductDetailsActivity::class.java, Intent().putExtra("ProductId", id))

    /**
     * The top list stays empty until the tab is opened. Then the first top and left entries are
     * selected, and the right list shows their products. Choosing top 1 or left 1 moves the
     * selection and replaces the products. Top 2 has no left entries yet still lists two products.
     * A pull-to-refresh keeps the count at two, and a product tap opens details for id "10".
     */
    @Test
    fun categoriesLoadWhenShownAndSelectionMovesBetweenThem() {
        chooseShop()
        val main = start(MainActivity::class.java)
        val top = main.findViewById<RecyclerView>(R.id.rv_classif_top)
        assertEquals(0, top.adapter!!.itemCount)
        main.click(R.id.lin_main_classif)
        val left = main.findViewById<RecyclerView>(R.id.rv_classif_left)
        assertEquals(3, top.adapter!!.itemCount)
        assertTrue(top.itemAt(0).findViewById<View>(R.id.tv_item_classif_top_name).isSelected)
        assertTrue(left.itemAt(0).findViewById<View>(R.id.tv_item_classif_left_name).isSelected)
        assertEquals(listOf("东北大米 5kg", "香米 10kg"), main.names(R.id.rv_classif_right))
        top.itemAt(1).performClick()
        idle()
        assertFalse(top.itemAt(0).findViewById<View>(R.id.tv_item_classif_top_name).isSelected)
        assertEquals(listOf("乌龙茶 500ml", "绿茶 500ml"), main.names(R.id.rv_classif_right))
        left.itemAt(1).performClick()
        idle()
        assertFalse(left.itemAt(0).findViewById<View>(R.id.tv_item_classif_left_name).isSelected)
        assertTrue(left.itemAt(1).findViewById<View>(R.id.tv_item_classif_left_name).isSelected)
        assertEquals(listOf("橙汁 1L", "苹果汁 1L"), main.names(R.id.rv_classif_right))
        top.itemAt(2).performClick()
        idle()
        assertEquals(0, left.adapter!!.itemCount)
        assertEquals(listOf("洗衣液 2kg", "洗洁精 1.5kg"), main.names(R.id.rv_classif_right))
        main.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.refresh_classif_right).pull()
        assertEquals(2, main.findViewById<RecyclerView>(R.id.rv_classif_right).adapter!!.itemCount)
        main.findViewById<RecyclerView>(R.id.rv_classif_right).itemAt(1).performClick()
        assertEquals("10", shadowOf(main).nextStartedActivity.getStringExtra("ProductId"))
        main.click(R.id.tv_classif_search)
        next(main, SearchForActivity::class.java)
    }

    /**
     * Shop "2" shows two home categories, and its first category is 日化. Shop "9" gets an empty
     * categories tab.
     */
    @Test
    fun onlyTheShopsCategoriesShowOnHomeAndInTheCategoriesTab() {
        chooseShop("2", "示例商城·东城店")
        val main = start(MainActivity::class.java)
        assertEquals(2, main.findViewById<RecyclerView>(R.id.rv_home_top).adapter!!.itemCount)
        main.click(R.id.lin_main_classif)
        val top = main.findViewById<RecyclerView>(R.id.rv_classif_top)
        assertEquals("日化", top.itemAt(0).text(R.id.tv_item_classif_top_name))
        assertEquals(listOf("牙膏 120g", "香皂 3块"), main.names(R.id.rv_classif_right))
        chooseShop("9", "已关闭的店")
        val closed = start(MainActivity::class.java)
        closed.click(R.id.lin_main_classif)
        assertEquals(0, closed.findViewById<RecyclerView>(R.id.rv_classif_top).adapter!!.itemCount)
    }

    /**
     * From a category row the spec dialog hides buy-now. Picking spec 1 and adding to the cart
     * succeeds.
     */
    @Test
    fun theCategorySpecDialogAddsToTheCart() {
        chooseShop()
        login()
        val main = start(MainActivity::class.java)
        main.click(R.id.lin_main_classif)
        main.findViewById<RecyclerView>(R.id.rv_classif_right).itemAt(0).findViewById<View>(R.id.img_item_classif_righ_gwc).performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_dialog_product_details_buy).visibility)
        dialog.findViewById<RecyclerView>(R.id.rv_dialog_product_details).itemAt(1).performClick()
        dialog.findViewById<View>(R.id.tv_dialog_product_details_gwc).performClick()
        idle()
        assertEquals("加入购物车成功", toast())
    }

    /**
     * Signed in, opening product 1 shows its sales, review count, stock, prices and shop. The cart
     * badge stays hidden, and the two images give two pager slides and two dots. The review link
     * lists two reviews, and browsing history lists this product first. The cart icon opens the
     * cart, and the shipping link opens a dialog with a web view.
     */
    @Test
    fun detailsShowTheProductAndRecordTheView() {
        chooseShop()
        login()
        val page = details()
        assertEquals("东北大米 5kg", page.text(R.id.tv_product_details_name))
        assertEquals("销量：300", page.text(R.id.tv_product_details_xiaoliang))
        assertEquals("商品评价（2）", page.text(R.id.tv_product_details_pinglu))
        assertEquals("库存：120", page.text(R.id.tv_product_details_kucun))
        assertEquals("￥39.90", page.text(R.id.tv_product_details_price))
        assertEquals("市场价￥49.90", page.text(R.id.tv_product_details_noprice))
        assertEquals("由示例商城·中心店发货,并提供售后服务", page.text(R.id.tv_product_details_shopNames))
        assertEquals(View.GONE, page.findViewById<View>(R.id.tv_product_details_gwcNum).visibility)
        assertEquals(2, page.findViewById<ViewPager>(R.id.vp_product_details).adapter!!.count)
        assertEquals(2, page.findViewById<LinearLayout>(R.id.lin_vp_product_details).childCount)
        page.click(R.id.tv_product_details_pinglu)
        val reviews = next(page, EvaluationActivity::class.java)
        assertEquals(2, reviews.findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount)
        val records = start(BrowseRecordsActivity::class.java)
        assertEquals("东北大米 5kg", records.findViewById<RecyclerView>(R.id.rv_list).itemAt(0).text(R.id.tv_item_product_list_name))
        page.click(R.id.rel_product_details_gwc)
        next(page, CartActivity::class.java)
        page.click(R.id.tv_product_details_yunfei)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.webV_dialog_fuwu) != null)
    }

    /**
     * A guest tap gets the login-required toast and opens login. Signed in, the state goes "0" to
     * "1" with the selected icon. A freshly opened details screen for the same product also reads
     * "1", so the state is kept beyond this screen. A second tap turns it back to "0" the same
     * way.
     */
    @Test
    fun theCollectToggleGoesBothWaysAndNeedsLogin() {
        chooseShop()
        val guest = details()
        guest.click(R.id.rel_product_details_sc)
        assertEquals("该功能需登录使用哦！", toast())
        next(guest, LoginActivity::class.java)
        login()
        val page = details()
        assertEquals("0", page.collectState)
        page.click(R.id.rel_product_details_sc)
        assertEquals("1", page.collectState)
        assertEquals(R.drawable.collect_select, shadowOf(page.findViewById<android.widget.ImageView>(R.id.img_product_details_sc).drawable).createdFromResId)
        assertEquals("1", details().collectState)
        page.click(R.id.rel_product_details_sc)
        assertEquals("0", page.collectState)
        assertEquals("0", details().collectState)
    }

    /**
     * Buy-now without a spec toasts. Choosing spec 1 (礼盒装, 49.90, id 102) and pressing plus, plus,
     * minus takes the quantity 1 → 2 → 3 → 2, and settlement gets one line with quantity 2. Adding
     * spec 0 to the cart and then resuming the screen shows the badge as 1.
     */
    @Test
    fun buyNowHandsTheChosenSpecAndQuantityOnAndAddToCartCountsInTheBadge() {
        chooseShop()
        login()
        val controller = launch(ProductDetailsActivity::class.java, Intent().putExtra("ProductId", "1"))
        val page = controller.get()
        page.click(R.id.tv_product_details_buy)
        var dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.findViewById<View>(R.id.tv_dialog_product_details_buy).performClick()
        assertEquals("还未选择规格哦！", toast())
        dialog.findViewById<RecyclerView>(R.id.rv_dialog_product_details).itemAt(1).performClick()
        dialog.findViewById<View>(R.id.tv_dialog_product_details_jia).performClick()
        dialog.findViewById<View>(R.id.tv_dialog_product_details_jia).performClick()
        dialog.findViewById<View>(R.id.tv_dialog_product_details_jian).performClick()
        dialog.findViewById<View>(R.id.tv_dialog_product_details_buy).performClick()
        val line = next(page, OrderSettlementActivity::class.java).intent.getParcelableArrayListExtra<PlaceOrderBean>("list")!!.single()
        assertEquals(listOf("1", "礼盒装", "49.90", "102", "1"), listOf(line.proid, line.guige_name, line.price, line.guigeid, line.merchant))
        assertEquals(2, line.num)
        page.click(R.id.tv_product_details_gwc)
        dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.findViewById<RecyclerView>(R.id.rv_dialog_product_details).itemAt(0).performClick()
        dialog.findViewById<View>(R.id.tv_dialog_product_details_gwc).performClick()
        idle()
        assertEquals("加入购物车成功", toast())
        controller.comeBack()
        assertEquals("1", page.text(R.id.tv_product_details_gwcNum))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.tv_product_details_gwcNum).visibility)
    }

    /**
     * After the description web view moves to another page, the back key is consumed (true) and
     * the screen keeps running.
     */
    @Test
    fun backStepsBackInTheDescriptionPageFirst() {
        chooseShop()
        val page = details()
        page.findViewById<WebView>(R.id.web_product_details).loadUrl("http://shop.example/api/product/other")
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(page.isFinishing)
    }
}
