/*
 * Exercises search, the product list and the limited-time sale, all against the stub shop data.
 * search stores the default shop, types a word into the search box and returns the result screen
 * it starts. titles reads list rows in display order, so sorting is checked as exact sequences.
 * sortBy opens a sort bar's popup, picks one option and requires the popup to close. The final
 * tests share one flow, addTwoFromTheDialog, to show that the spec dialogs of different screens
 * add to the same cart.
 */
package com.example.jinhaigang

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.example.jinhaigang.classif.activity.OrderSettlementActivity
import com.example.jinhaigang.classif.activity.ProductDetailsActivity
import com.example.jinhaigang.home.activity.LimitedTimeActivity
import com.example.jinhaigang.home.activity.ProductListActivity
import com.example.jinhaigang.home.activity.SearchForActivity
import com.example.jinhaigang.home.activity.SearchListActivity
import com.example.jinhaigang.model.PlaceOrderBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Search, product list, limited-time sale. */
@RunWith(RobolectricTestRunner::class)
class SearchListTest : StubTest() {

    private fun android.app.Activity.titles(list: Int): List<String> {
        val rv = findViewById<RecyclerView>(list)
        // Binds every adapter position through itemAt and reads its name, so the whole list is
        // compared, not only the rows on screen.
        return (0 until rv.adapter!!.itemCount).map { rv.itemAt(it).text(R.id.tv_item_product_list_name) }
    }

    /** Opens the sort popup under the given bar and picks an option. */
    private fun android.app.Activity.sortBy(bar: Int, option: Int) {
        click(bar)
        // The popup is not part of the activity's views. It is fetched as the application's latest
        // popup window.
        val popup = shadowOf(app as android.app.Application).latestPopupWindow
        popup.contentView.findViewById<RecyclerView>(R.id.rv_spinner).itemAt(option).performClick()
        // Idles so the sort reply is applied and the popup has closed before the caller reads the
        // list.
        idle()
        assertFalse(popup.isShowing)
    }

    private fun search(word: String): SearchListActivity {
        chooseShop()
        val box = start(SearchForActivity::class.java)
        box.type(R.id.edt_search_for_search, word)
        box.click(R.id.tv_search_for_search)
        return next(box, SearchListActivity::class.java)
    }

    @Test
    fun aSearchListsTheMatchesAndItsSortsChangeTheOrder() {
        val list = search("茶")
        assertEquals("", list.intent.getStringExtra("classif"))
        // The default order puts 乌龙茶 first. Sort option 1 relabels the bar and reverses it.
        assertEquals(listOf("乌龙茶 500ml", "绿茶 500ml"), list.titles(R.id.rv_search_list))
        list.sortBy(R.id.lin_search_list_moren, 1)
        assertEquals("新品优先", list.text(R.id.tv_search_list_moren))
        assertEquals(listOf("绿茶 500ml", "乌龙茶 500ml"), list.titles(R.id.rv_search_list))
        // Sales sort once gives 乌龙茶 first. After a second sales click, the price sort gives 乌龙茶
        // first and a second price click gives 绿茶 first, so repeat clicks flip the direction.
        list.click(R.id.lin_search_list_xiaoliang)
        assertEquals(listOf("乌龙茶 500ml", "绿茶 500ml"), list.titles(R.id.rv_search_list))
        list.click(R.id.lin_search_list_xiaoliang)
        list.click(R.id.lin_search_list_jaige)
        assertEquals(listOf("乌龙茶 500ml", "绿茶 500ml"), list.titles(R.id.rv_search_list))
        list.click(R.id.lin_search_list_jaige)
        assertEquals(listOf("绿茶 500ml", "乌龙茶 500ml"), list.titles(R.id.rv_search_list))
        // Option 0 restores the default order. Row 1 is then 绿茶, and it opens that product's
        // details.
        list.sortBy(R.id.lin_search_list_moren, 0)
        assertEquals(listOf("乌龙茶 500ml", "绿茶 500ml"), list.titles(R.id.rv_search_list))
        list.findViewById<RecyclerView>(R.id.rv_search_list).itemAt(1).performClick()
        assertEquals("绿茶 500ml", next(list, ProductDetailsActivity::class.java).text(R.id.tv_product_details_name))
    }

    @Test
    fun aSearchWithNoMatchShowsTheEmptyState() {
        val list = search("没有的东西")
        // No match leaves the list empty and shows the no-data view.
        assertEquals(0, list.findViewById<RecyclerView>(R.id.rv_search_list).adapter!!.itemCount)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.rel_search_list_noData).visibility)
    }

    @Test
    fun theProductListOfACategoryMarksItAndItsDrawerFiltersAndResets() {
        chooseShop()
        val list = start(ProductListActivity::class.java, Intent().putExtra("searchContent", "").putExtra("classif", "1"))
        val strip = list.findViewById<RecyclerView>(R.id.rv_product_list_top)
        // Category 1 opens with 3 strip entries and marks the first one.
        assertEquals(3, strip.adapter!!.itemCount)
        assertEquals(View.VISIBLE, strip.itemAt(0).findViewById<View>(R.id.view_item_product_list_classif_top).visibility)
        assertEquals(listOf("东北大米 5kg", "香米 10kg", "花生油 5L", "玉米油 4L"), list.titles(R.id.rv_product_list))
        // The drawer's second filter, confirmed with the done button, narrows the four products to
        // the two oils. Reset brings back all 4.
        list.click(R.id.lin_product_list_suanxuan)
        list.findViewById<RecyclerView>(R.id.rv_product_list_right).itemAt(1).performClick()
        list.click(R.id.tv_product_list_wc)
        assertEquals(listOf("花生油 5L", "玉米油 4L"), list.titles(R.id.rv_product_list))
        list.click(R.id.tv_product_list_cz)
        assertEquals(4, list.findViewById<RecyclerView>(R.id.rv_product_list).adapter!!.itemCount)
        // Another strip entry moves the mark off the first one and loads that category's four
        // drinks.
        strip.itemAt(1).performClick()
        idle()
        assertEquals(View.GONE, strip.itemAt(0).findViewById<View>(R.id.view_item_product_list_classif_top).visibility)
        assertEquals(listOf("乌龙茶 500ml", "绿茶 500ml", "橙汁 1L", "苹果汁 1L"), list.titles(R.id.rv_product_list))
        list.sortBy(R.id.lin_product_list_moren, 2)
        assertEquals("评论", list.text(R.id.tv_product_list_moren))
    }

    @Test
    fun theProductListKeepsTheCategoryItWasOpenedWith() {
        chooseShop()
        val list = start(ProductListActivity::class.java, Intent().putExtra("searchContent", "").putExtra("classif", "2"))
        list.sortBy(R.id.lin_product_list_moren, 1)
        // Both sides are sorted, so only the set of products is compared: sorting must keep
        // category 2, whatever order it applies.
        assertEquals(listOf("橙汁 1L", "苹果汁 1L", "乌龙茶 500ml", "绿茶 500ml").sorted(), list.titles(R.id.rv_product_list).sorted())
        val drawer = list.findViewById<RecyclerView>(R.id.rv_product_list_right)
        assertEquals("茶饮", drawer.itemAt(0).text(R.id.tv_item_product_list_right_name))
    }

    @Test
    fun theProductListStripHoldsOnlyTheShopsCategories() {
        chooseShop("2", "示例商城·东城店")
        val list = start(ProductListActivity::class.java, Intent().putExtra("searchContent", "").putExtra("classif", ""))
        // Shop 2 has one category and two products. Shop 9 has neither, so the no-data view shows.
        assertEquals(1, list.findViewById<RecyclerView>(R.id.rv_product_list_top).adapter!!.itemCount)
        assertEquals(listOf("牙膏 120g", "香皂 3块"), list.titles(R.id.rv_product_list))
        chooseShop("9", "已关闭的店")
        val closed = start(ProductListActivity::class.java, Intent().putExtra("searchContent", "").putExtra("classif", ""))
        assertEquals(0, closed.findViewById<RecyclerView>(R.id.rv_product_list_top).adapter!!.itemCount)
        assertEquals(View.VISIBLE, closed.findViewById<View>(R.id.rel_product_list_noData).visibility)
    }

    @Test
    fun aFailedSaleLoadStopsTheSpinner() {
        chooseShop()
        val refresh = start(LimitedTimeActivity::class.java).findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.refresh_limited_time)
        // The refresh runs inside offline, so the load fails, and the spinner must still stop.
        offline { refresh.pull() }
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun theProductListOfAZoneOrAWordSendsThem() {
        chooseShop()
        // pro_type 1 limits the list to that zone's single product.
        val zone = start(ProductListActivity::class.java, Intent().putExtra("searchContent", "").putExtra("classif", "").putExtra("pro_type", "1"))
        assertEquals(listOf("东北大米 5kg"), zone.titles(R.id.rv_product_list))
        // A search word inside category 1 is shown in the list's search field and narrows the list
        // to the two oils. Clicking that field opens the search screen again.
        val word = start(ProductListActivity::class.java, Intent().putExtra("searchContent", "油").putExtra("classif", "1"))
        assertEquals("油", word.text(R.id.edt_product_list_search))
        assertEquals(listOf("花生油 5L", "玉米油 4L"), word.titles(R.id.rv_product_list))
        word.click(R.id.edt_product_list_search)
        next(word, SearchForActivity::class.java)
    }

    @Test
    fun theSaleCountsDownListsSoldSharesAndBuysAtTheSalePrice() {
        chooseShop()
        login()
        val sale = start(LimitedTimeActivity::class.java)
        assertEquals("限时特惠", sale.text(R.id.tv_head_title))
        // The sale ends at the same moment as on home, so the hours field also reads 05.
        assertEquals("05", sale.text(R.id.tv_limited_time_shi))
        val rows = sale.findViewById<RecyclerView>(R.id.rv_limited_time)
        assertEquals(4, rows.adapter!!.itemCount)
        assertEquals("仅剩40件", rows.itemAt(0).text(R.id.tv_item_limited_kucun))
        // The sold share is read from the progress bar's content description.
        assertEquals("已抢67%", rows.itemAt(0).findViewById<View>(R.id.tpb_item_limited).contentDescription)
        rows.itemAt(0).findViewById<View>(R.id.tv_item_limited_go).performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.findViewById<RecyclerView>(R.id.rv_dialog_product_details).itemAt(0).performClick()
        // Spec 0 sells at 31.92 here. That is 80% of the 39.90 used for product 1, spec 101 in the
        // order seeded by PersonalTest.
        assertEquals("￥31.92", dialog.text(R.id.tv_dialog_product_details_price))
        dialog.findViewById<View>(R.id.tv_dialog_product_details_jia).performClick()
        // Plus makes 2, and buy goes straight to settlement. special_order 2 and is_miaosha 1
        // carry the sale, with one line of 2 units at 31.92.
        dialog.findViewById<View>(R.id.tv_dialog_product_details_buy).performClick()
        val settle = shadowOf(sale).nextStartedActivity
        assertEquals(OrderSettlementActivity::class.java.name, settle.component!!.className)
        assertEquals("2", settle.getStringExtra("special_order"))
        val line = settle.getParcelableArrayListExtra<PlaceOrderBean>("list")!!.single()
        assertEquals(listOf("1", "31.92", "101", "1"), listOf(line.proid, line.price, line.guigeid, line.is_miaosha))
        assertEquals(2, line.num)
    }

    @Test
    fun aSpecSheetStartsWithNoneOfItsProductsSpecsPicked() {
        chooseShop()
        val rows = start(LimitedTimeActivity::class.java).findViewById<RecyclerView>(R.id.rv_limited_time)
        rows.itemAt(0).findViewById<View>(R.id.tv_item_limited_go).performClick()
        // Picks spec 1 of the first sale row and closes that sheet. The second row's sheet must
        // start with nothing picked, so buying is refused and the sheet stays open.
        specSheet().findViewById<RecyclerView>(R.id.rv_dialog_product_details).itemAt(1).performClick()
        specSheet().findViewById<View>(R.id.img_dialog_product_details_x).performClick()
        rows.itemAt(1).findViewById<View>(R.id.tv_item_limited_go).performClick()
        specSheet().findViewById<View>(R.id.tv_dialog_product_details_buy).performClick()
        assertEquals("还未选择规格哦！", toast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * Picks the first spec in the dialog the cart icon opened, empties the quantity, adds two to the
     * cart and returns the reply.
     */
    private fun addTwoFromTheDialog(): String? {
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.findViewById<RecyclerView>(R.id.rv_dialog_product_details).itemAt(0).performClick()
        dialog.findViewById<TextView>(R.id.tv_dialog_product_details_num).text = ""
        // Emptying the quantity and pressing plus gives 2, as the logged-out dialog test on home
        // shows.
        dialog.findViewById<View>(R.id.tv_dialog_product_details_jia).performClick()
        dialog.findViewById<View>(R.id.tv_dialog_product_details_gwc).performClick()
        idle()
        return toast()
    }

    @Test
    fun theSpecDialogsOfTheSearchTheProductListAndTheCartAddToTheCart() {
        chooseShop()
        login()
        val list = search("茶")
        // Each dialog is raised by the cart icon of the screen's row, not by the row itself.
        list.findViewById<RecyclerView>(R.id.rv_search_list).itemAt(0).findViewById<View>(R.id.img_item_product_list_gwc).performClick()
        assertEquals("加入购物车成功", addTwoFromTheDialog())
        val products = start(ProductListActivity::class.java, Intent().putExtra("searchContent", "").putExtra("classif", "1"))
        products.findViewById<RecyclerView>(R.id.rv_product_list).itemAt(1).findViewById<View>(R.id.img_item_product_list_gwc).performClick()
        assertEquals("加入购物车成功", addTwoFromTheDialog())
        val cart = start(com.example.jinhaigang.cart.activity.CartActivity::class.java)
        cart.findViewById<RecyclerView>(R.id.rv_cart_product).itemAt(0).findViewById<View>(R.id.img_item_cart_product_gwc).performClick()
        assertEquals("加入购物车成功", addTwoFromTheDialog())
        // The cart is started again so its lines reload after the three adds. There is one line
        // per add, each at quantity 2.
        val lines = start(com.example.jinhaigang.cart.activity.CartActivity::class.java).findViewById<RecyclerView>(R.id.rv_cart)
        assertEquals(listOf("2", "2", "2"), (0..2).map { lines.itemAt(it).text(R.id.tv_item_cart_num) })
    }
}
