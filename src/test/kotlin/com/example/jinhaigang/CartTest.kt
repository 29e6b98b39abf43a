/*
 * Drives the cart tab, the cart screen and the settlement screen through their views, and checks
 * totals, selection, quantities, deletion and hand-off to settlement. twoLines logs in and adds
 * lines through the API client before any screen starts, so each screen opens onto a cart that is
 * already filled. The line, tick and allTicked helpers look up cart rows by adapter position. The
 * last test also follows an order through to the order lists and the messages screen.
 */
package com.example.jinhaigang

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.example.jinhaigang.cart.activity.CartActivity
import com.example.jinhaigang.classif.activity.OrderSettlementActivity
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.model.PlaceOrderBean
import com.example.jinhaigang.personal.activity.MessageActivity
import com.example.jinhaigang.personal.activity.MyOrderActivity
import com.example.jinhaigang.util.net.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Cart (tab and screen), settlement. */
@RunWith(RobolectricTestRunner::class)
class CartTest : StubTest() {

    /** Logs in and puts two lines in the cart: 2 × 39.90 and 3 × 4.50 unless others are given. */
    private fun twoLines(lines: List<List<String>> = listOf(listOf("1", "101", "2", "39.90"), listOf("5", "501", "3", "4.50"))) {
        // A shop and a login must come first, because each add sends the stored token and merchant
        // "1".
        chooseShop()
        login()
        // Each entry is destructured into product id, spec id, quantity and price, so it needs at
        // least four strings or destructuring fails.
        for ((proid, sku, num, price) in lines) {
            // Blocks until each add has answered, so every line is in the cart before a screen
            // loads it.
            ApiClient.getInstance().post("car", "caradd", mapOf("token" to app.getToken(), "merchant" to "1",
                "proid" to proid, "guigeid" to sku, "num" to num, "price" to price)).blockingFirst()
        }
    }

    /**
     * Starts the main screen and switches to its cart tab; the cart content is only checked after
     * this switch.
     */
    private fun cartTab(): MainActivity {
        val main = start(MainActivity::class.java)
        main.click(R.id.lin_main_cart)
        return main
    }

    /**
     * Looks up a cart row by adapter position, so 0 is the first line added by twoLines.
     */
    private fun android.app.Activity.line(position: Int) = findViewById<RecyclerView>(R.id.rv_cart).itemAt(position)

    private fun android.app.Activity.tick(position: Int) {
        line(position).findViewById<View>(R.id.cb_item_cart).performClick()
    }

    private fun android.app.Activity.allTicked() = findViewById<CheckBox>(R.id.cv_cart_allNum).isChecked

    /**
     * Logged out, the tab shows its empty state and six hot products. Adding one of them through
     * the spec sheet ends in the login-required toast, not in a cart line.
     */
    @Test
    fun loggedOutTheCartShowsItsEmptyStateAndTheHotProducts() {
        chooseShop()
        val main = cartTab()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.lin_cart_noData).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.lin_cart_data).visibility)
        val hot = main.findViewById<RecyclerView>(R.id.rv_cart_product)
        assertEquals(6, hot.adapter!!.itemCount)
        hot.itemAt(0).findViewById<View>(R.id.img_item_cart_product_gwc).performClick()
        specSheet().addSpec(0)
        assertEquals("该功能需登录使用哦！", toast())
    }

    @Test
    fun ticksAndSelectAllMakeTheTotalAndTheSelectionSurvivesAReload() {
        twoLines()
        val main = cartTab()
        assertEquals(2, main.findViewById<RecyclerView>(R.id.rv_cart).adapter!!.itemCount)
        assertEquals("示例商城·中心店", main.text(R.id.tv_cart_shopName))
        assertEquals("0.0", main.text(R.id.tv_cart_allPrice))
        main.tick(0)
        assertEquals("79.8", main.text(R.id.tv_cart_allPrice))
        // One tick out of two lines leaves select-all off.
        assertTrue(!main.allTicked())
        main.click(R.id.lin_cart_allNum)
        assertEquals("93.3", main.text(R.id.tv_cart_allPrice))
        assertTrue(main.allTicked())
        main.click(R.id.lin_cart_allNum)
        assertEquals("0.0", main.text(R.id.tv_cart_allPrice))
        main.tick(0)
        main.line(0).findViewById<View>(R.id.tv_item_cart_jia).performClick()
        idle()
        assertEquals("3", main.line(0).text(R.id.tv_item_cart_num))
        assertTrue(main.line(0).findViewById<CheckBox>(R.id.cb_item_cart).isChecked)
        assertEquals("119.7", main.text(R.id.tv_cart_allPrice))
    }

    @Test
    fun theTotalIsShownToTheCent() {
        // Two lines of one each, 9.90 + 8.80, must show as 18.7.
        twoLines(listOf(listOf("7", "701", "1", "9.90"), listOf("8", "801", "1", "8.80")))
        val main = cartTab()
        main.click(R.id.lin_cart_allNum)
        assertEquals("18.7", main.text(R.id.tv_cart_allPrice))
    }

    /**
     * The hot product at position 2 goes in with its quantity field cleared. It arrives as a third
     * line of quantity 1. The badge counts lines, so it shows 3, not the summed quantities 2 + 3 +
     * 1.
     */
    @Test
    fun aHotProductAddedFromTheCartShowsAsALineAndInTheBadge() {
        twoLines()
        val main = cartTab()
        main.findViewById<RecyclerView>(R.id.rv_cart_product).itemAt(2).findViewById<View>(R.id.img_item_cart_product_gwc).performClick()
        specSheet().findViewById<EditText>(R.id.tv_dialog_product_details_num).setText("")
        specSheet().addSpec(0)
        assertEquals(3, main.findViewById<RecyclerView>(R.id.rv_cart).adapter!!.itemCount)
        assertEquals("1", main.line(2).text(R.id.tv_item_cart_num))
        assertEquals("3", main.text(R.id.tv_main_gwcNum))
    }

    @Test
    fun quantityNeverGoesBelowOneAndCanBeTyped() {
        twoLines()
        val main = cartTab()
        main.line(0).findViewById<View>(R.id.tv_item_cart_jian).performClick()
        idle()
        assertEquals("1", main.line(0).text(R.id.tv_item_cart_num))
        main.line(0).findViewById<View>(R.id.tv_item_cart_jian).performClick()
        idle()
        assertEquals("最少购买1件哦！", toast())
        main.line(1).findViewById<View>(R.id.tv_item_cart_num).performClick()
        val input = ShadowDialog.getLatestDialog() as AlertDialog
        // Searches the dialog's view tree depth-first for the first EditText, because the input
        // field has no id to look up.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(input.window!!.decorView)!!.setText("7")
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("7", main.line(1).text(R.id.tv_item_cart_num))
    }

    /**
     * Edit mode swaps the labels to finish and delete and hides the total. Select-all then delete
     * opens a confirm dialog whose negative button does the deleting. An emptied cart shows its
     * empty state and hides the badge.
     */
    @Test
    fun editModeDeletesTheTickedLinesAfterAConfirm() {
        twoLines()
        val main = cartTab()
        main.click(R.id.tv_cart_del)
        assertEquals("完成", main.text(R.id.tv_cart_del))
        assertEquals("删除", main.text(R.id.tv_cart_buy))
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_cart_allPrice).visibility)
        main.click(R.id.lin_cart_allNum)
        main.click(R.id.tv_cart_buy)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("删除成功", toast())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.lin_cart_noData).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_main_gwcNum).visibility)
    }

    @Test
    fun settleNeedsATickAndHandsTheTickedLinesOn() {
        twoLines()
        val main = cartTab()
        main.click(R.id.tv_cart_buy)
        assertEquals("您还没有选择商品哦", toast())
        main.tick(1)
        main.click(R.id.tv_cart_buy)
        val line = next(main, OrderSettlementActivity::class.java).intent.getParcelableArrayListExtra<PlaceOrderBean>("list")!!.single()
        assertEquals(listOf("5", "501", "4.50", "乌龙茶 500ml", "1"), listOf(line.proid, line.guigeid, line.price, line.pro_title, line.merchant))
        assertEquals(3, line.num)
    }

    /**
     * The standalone cart screen shows the same two lines and the same 93.3 total. Scrolling its
     * LoadMoreScrollView to the end asks for more hot products, and the list then holds ten.
     */
    @Test
    fun theCartScreenListsTheLinesAndSettlesThem() {
        twoLines()
        val cart = start(CartActivity::class.java)
        assertEquals("购物车", cart.text(R.id.tv_head_title))
        assertEquals(2, cart.findViewById<RecyclerView>(R.id.rv_cart).adapter!!.itemCount)
        cart.click(R.id.lin_cart_allNum)
        assertEquals("93.3", cart.text(R.id.tv_cart_allPrice))
        val scroll = cart.findViewById<com.example.jinhaigang.util.ui.LoadMoreScrollView>(R.id.loadM_cart_product)
        scroll.scrollToEnd()
        val hot = cart.findViewById<RecyclerView>(R.id.rv_cart_product)
        assertEquals(10, hot.adapter!!.itemCount)
        assertEquals("洗洁精 1.5kg", hot.itemAt(9).text(R.id.tv_item_cart_product_name))
        cart.click(R.id.tv_cart_buy)
        assertEquals(2, next(cart, OrderSettlementActivity::class.java).intent.getParcelableArrayListExtra<PlaceOrderBean>("list")!!.size)
    }

    /**
     * Fills name, phone, city and street in that order. Fewer values leave the later fields
     * untouched, null fills none, and more than four values run past the id list. It then presses
     * the given button.
     */
    private fun OrderSettlementActivity.addressForm(values: List<String>?, button: Int = DialogInterface.BUTTON_POSITIVE) {
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        val ids = listOf(R.id.edt_address_name, R.id.edt_address_tel, R.id.edt_address_city, R.id.edt_address_cityxx)
        values?.forEachIndexed { i, v -> form.findViewById<EditText>(ids[i])!!.setText(v) }
        form.getButton(button).performClick()
        idle()
    }

    /**
     * Settlement opened with both lines shows 合计：￥93.30 and refuses to submit without an address.
     * After two addresses are added, only position 1 is the default. Tapping position 0's checkbox
     * moves the default there. Editing only the first field renames that address, and deleting
     * position 1 leaves one. Submitting then finishes the screen, empties the cart and creates one
     * order and one message.
     */
    @Test
    fun settlementNeedsAnAddressThenPlacesTheOrderAndEmptiesTheCart() {
        twoLines()
        val lines = arrayListOf(PlaceOrderBean("1", 2, "东北大米 5kg", "", "标准装", "39.90", "101", "1", "0"),
            PlaceOrderBean("5", 3, "乌龙茶 500ml", "", "标准装", "4.50", "501", "1", "0"))
        val settle = start(OrderSettlementActivity::class.java, Intent().putParcelableArrayListExtra("list", lines))
        assertEquals("合计：￥93.30", settle.text(R.id.tv_settlement_total))
        assertEquals(2, settle.findViewById<RecyclerView>(R.id.rv_settlement_goods).adapter!!.itemCount)
        settle.click(R.id.tv_settlement_submit)
        assertEquals("请先添加收货地址", toast())
        settle.click(R.id.tv_settlement_address_add)
        settle.addressForm(listOf("张三", "13800000000", "杭州市", "文一路1号"))
        settle.click(R.id.tv_settlement_address_add)
        settle.addressForm(listOf("李四", "13900000000", "杭州市", "文二路2号"))
        val addresses = settle.findViewById<RecyclerView>(R.id.rv_settlement_address)
        assertEquals("设为默认地址", addresses.itemAt(0).text(R.id.tv_item_address_list_moren))
        assertEquals("默认地址", addresses.itemAt(1).text(R.id.tv_item_address_list_moren))
        addresses.itemAt(0).findViewById<View>(R.id.lin_item_address_list_cb).performClick()
        idle()
        assertEquals("默认地址", addresses.itemAt(0).text(R.id.tv_item_address_list_moren))
        addresses.itemAt(0).findViewById<View>(R.id.tv_item_address_edit).performClick()
        settle.addressForm(listOf("张三丰"))
        assertEquals("张三丰", addresses.itemAt(0).text(R.id.tv_item_address_list_name))
        addresses.itemAt(1).findViewById<View>(R.id.tv_item_address_del).performClick()
        idle()
        assertEquals(1, addresses.adapter!!.itemCount)
        settle.click(R.id.tv_settlement_submit)
        assertEquals("订单提交成功", toast())
        assertTrue(settle.isFinishing)
        // A fresh cart tab shows the empty state, so the cart was cleared server-side and not just
        // on the finished screen.
        assertEquals(View.VISIBLE, cartTab().findViewById<View>(R.id.lin_cart_noData).visibility)
        val toPay = start(MyOrderActivity::class.java, Intent().putExtra("type", "1"))
        // The order list opened with type "1" shows the new order with its 93.30 total.
        assertTrue(toPay.findViewById<RecyclerView>(R.id.rv_list).itemAt(0).text(R.id.tv_item_text_sub).contains("合计￥93.30"))
        assertEquals(1, start(MyOrderActivity::class.java, Intent().putExtra("type", "8")).findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount)
        assertEquals(1, start(MessageActivity::class.java).findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount)
    }
}
