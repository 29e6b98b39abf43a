/*
 * Checks the me tab of MainActivity and the screens its entries open, both as a guest and as a
 * logged-in user. meTab stores the default shop, starts main and clicks the personal tab.
 * Logged-in tests first seed data through ApiClient's blocking calls with the stored token, so the
 * screens have an address, an order, a coupon or a collected product to show. Each entry is
 * checked through the intent it starts, read once per click. rows finds the rv_list id that the
 * order, team, coupon, collection, wallet and settings screens share.
 */
package com.example.jinhaigang

import android.Manifest
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.login.LoginActivity
import com.example.jinhaigang.login.SetPasswordActivity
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
import com.example.jinhaigang.util.net.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The me tab, the screens it opens. */
@RunWith(RobolectricTestRunner::class)
class PersonalTest : StubTest() {

    private fun meTab(): MainActivity {
        chooseShop()
        val main = start(MainActivity::class.java)
        main.click(R.id.lin_main_personal)
        return main
    }

    private fun android.app.Activity.rows() = findViewById<RecyclerView>(R.id.rv_list)

    @Test
    fun loggedOutTheMeTabIsTheGuestViewAndEveryEntryLeadsToLogin() {
        val main = meTab()
        // The guest view shows the login prompt in the name field and hides the unpaid badge.
        assertEquals("马上登录", main.text(R.id.tv_personal_name))
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_personal_dfkNum).visibility)
        // Each of these four entries starts LoginActivity when nobody is logged in. next consumes
        // that intent, so each click is checked on its own.
        for (entry in listOf(R.id.lin_personal_dfk, R.id.rel_personal_yhq, R.id.img_personal_setUp, R.id.rel_personal_sqtx)) {
            main.click(entry)
            next(main, LoginActivity::class.java)
        }
        // Recommendations load without a login: the first page has 6 products.
        assertEquals(6, main.findViewById<RecyclerView>(R.id.rv_personal_tuijian).adapter!!.itemCount)
    }

    @Test
    fun loggedInTheMeTabShowsTheUserAndTheOrderBadges() {
        chooseShop()
        login()
        // Adds an address, then lists addresses to get an id, because the order below needs
        // address_id. The first address in the list is used.
        ApiClient.getInstance().post("address", "add", mapOf("token" to app.getToken(), "name" to "张三", "tel" to "1", "city" to "杭州", "cityxx" to "1号")).blockingFirst()
        val address = com.google.gson.JsonParser().parse(ApiClient.getInstance().get("address", "list", mapOf("token" to app.getToken()))
            .blockingFirst()).asJsonObject["data"].asJsonArray[0].asJsonObject["id"].asString
        // Places one order line for product 1, spec 101 at 39.90, so the order badges have an
        // order to count.
        ApiClient.getInstance().post("order", "add", mapOf("token" to app.getToken(), "address_id" to address,
            "goods" to "[{\"proid\":\"1\",\"num\":1,\"price\":\"39.90\",\"guigeid\":\"101\",\"pro_title\":\"东北大米 5kg\"}]")).blockingFirst()
        val main = meTab()
        assertEquals("示例便利店", main.text(R.id.tv_personal_name))
        assertEquals("等级：LV2", main.text(R.id.tv_personal_grade))
        assertEquals("2", main.text(R.id.tv_personal_wdtd))
        // The same 120.00 balance is the limit the withdraw test checks against.
        assertEquals("120.00", main.text(R.id.tv_personal_ye))
        assertEquals("示例商城·中心店客服为您诚挚服务，欢迎购买", main.text(R.id.tv_personal_mendian))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_personal_dfkNum).visibility)
        // The unpaid and to-ship badges both read 1.
        assertEquals("1", main.text(R.id.tv_personal_dfkNum))
        assertEquals("1", main.text(R.id.tv_personal_dfhNum))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_personal_xiaoxiNum).visibility)
        // Three entries (invite, balance, wallet) all open MyPromotionActivity.
        val entries = mapOf(R.id.tv_personal_grade to MyMemberActivity::class.java, R.id.img_personal_setUp to SetupActivity::class.java,
            R.id.img_personal_message to MessageActivity::class.java, R.id.rel_personal_go to MyProfileActivity::class.java,
            R.id.lin_personal_wdsc to MyCollectionActivity::class.java, R.id.rel_personal_lljl to BrowseRecordsActivity::class.java,
            R.id.lin_personal_wdtd to MyTeamActivity::class.java, R.id.rel_personal_yqhy to MyPromotionActivity::class.java,
            R.id.rel_personal_ye to MyPromotionActivity::class.java, R.id.rel_personal_wdqb to MyPromotionActivity::class.java,
            R.id.rel_personal_yhq to CouponActivity::class.java, R.id.rel_personal_sqtx to WithdrawActivity::class.java)
        entries.forEach { (entry, screen) ->
            main.click(entry)
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        // Order entries pass their status as the type extra: all orders and qb use 0, unpaid 1, to
        // ship 8, to receive 2, done 3, after-sale 6.
        val orders = mapOf(R.id.lin_percent_wddd to "0", R.id.lin_personal_qb to "0", R.id.lin_personal_dfk to "1",
            R.id.lin_personal_dfh to "8", R.id.lin_personal_dsh to "2", R.id.lin_personal_ywc to "3", R.id.lin_personal_sh to "6")
        orders.forEach { (entry, type) ->
            main.click(entry)
            assertEquals(type, shadowOf(main).nextStartedActivity.getStringExtra("type"))
        }
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CALL_PHONE)
        main.click(R.id.tv_personal_kefu)
        assertEquals("tel:0571-88880001", shadowOf(main).nextStartedActivity.dataString)
        // The full order list shows 5 orders, including the one placed above.
        assertEquals(5, start(MyOrderActivity::class.java, Intent().putExtra("type", "0")).rows().adapter!!.itemCount)
        val scroll = main.findViewById<com.example.jinhaigang.util.ui.LoadMoreScrollView>(R.id.loadM_personal_tuijian)
        // One scroll pages recommendations from 6 to 10. The user's name stays in place after the
        // load.
        scroll.scrollToEnd()
        assertEquals(10, main.findViewById<RecyclerView>(R.id.rv_personal_tuijian).adapter!!.itemCount)
        assertEquals("示例便利店", main.text(R.id.tv_personal_name))
    }

    @Test
    fun theRecommendedProductsOpenTheSpecDialog() {
        val main = meTab()
        // Reaches the spec sheet from a recommended product as a guest. With the quantity emptied,
        // adding still ends in the login toast.
        main.findViewById<RecyclerView>(R.id.rv_personal_tuijian).itemAt(0).findViewById<View>(R.id.img_item_cart_product_gwc).performClick()
        specSheet().findViewById<android.widget.TextView>(R.id.tv_dialog_product_details_num).text = ""
        specSheet().addSpec(0)
        assertEquals("该功能需登录使用哦！", toast())
    }

    @Test
    fun aFailedLoadOfRecommendationsAsksForTheSamePageAgainAndStopsTheSpinner() {
        // 10 is the recommendation count after one scroll, as in the logged-in test.
        meTab().assertFailedLoadsRecover(R.id.loadM_personal_tuijian, R.id.refresh_personal_tuijian, R.id.rv_personal_tuijian, 10)
    }

    @Test
    fun memberProfileTeamAndClaimedCouponsShowTheUsersData() {
        chooseShop()
        login()
        // Claims coupon 2 and collects product 3, so the coupon and collection screens have a
        // first row to read.
        ApiClient.getInstance().post("coupon", "add", mapOf("token" to app.getToken(), "coupon_id" to "2")).blockingFirst()
        ApiClient.getInstance().post("Collect", "add", mapOf("token" to app.getToken(), "pro_id" to "3")).blockingFirst()
        assertEquals("示例便利店  当前等级：LV2", start(MyMemberActivity::class.java).text(R.id.tv_list_top))
        val profile = start(MyProfileActivity::class.java)
        assertEquals("公司/门店：示例便利店", profile.text(R.id.tv_my_profile_name))
        assertEquals("手机号码：13800000000", profile.text(R.id.tv_my_profile_phone))
        // The team list's first row joins the member's name and phone, separated by two spaces.
        assertEquals("赵一  13900000001", start(MyTeamActivity::class.java).rows().itemAt(0).text(R.id.tv_item_text_title))
        // The coupon row shows the claimed coupon's amount 30 followed by a slash.
        assertEquals("30/", start(CouponActivity::class.java).rows().itemAt(0).text(R.id.tv_item_dialog_coupon_price))
        assertEquals("花生油 5L", start(MyCollectionActivity::class.java).rows().itemAt(0).text(R.id.tv_item_product_list_name))
        // The message list is empty here, so its empty view is visible.
        val empty = start(MessageActivity::class.java)
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.tv_list_empty).visibility)
    }

    @Test
    fun withdrawChecksTheAmountAgainstTheBalanceAndTheWalletRecordsIt() {
        chooseShop()
        login()
        val withdraw = start(WithdrawActivity::class.java)
        assertEquals("可提现余额：￥120.00", withdraw.text(R.id.tv_withdraw_balance))
        // Submitting with no amount is refused before the balance is checked.
        withdraw.click(R.id.tv_withdraw_submit)
        assertEquals("请输入正确的提现金额", toast())
        // 120.01 exceeds the 120.00 balance by one cent and is refused.
        withdraw.type(R.id.edt_withdraw_money, "120.01")
        withdraw.click(R.id.tv_withdraw_submit)
        assertEquals("提现金额不能大于余额", toast())
        // 20 is accepted and the screen finishes. The wallet then shows 120.00 − 20 = 100.00, its
        // newest row is the withdrawal and it holds 2 rows.
        withdraw.type(R.id.edt_withdraw_money, "20")
        withdraw.click(R.id.tv_withdraw_submit)
        assertEquals("提现申请已提交", toast())
        assertTrue(withdraw.isFinishing)
        val wallet = start(MyPromotionActivity::class.java)
        assertEquals("余额：￥100.00", wallet.text(R.id.tv_list_top))
        assertEquals("提现  -20.00", wallet.rows().itemAt(0).text(R.id.tv_item_text_title))
        assertEquals(2, wallet.rows().adapter!!.itemCount)
    }

    @Test
    fun settingsChangeThePasswordOrLogOut() {
        chooseShop()
        login()
        val setup = start(SetupActivity::class.java)
        // The first settings row opens SetPasswordActivity in change mode.
        setup.rows().itemAt(0).performClick()
        assertEquals("change", next(setup, SetPasswordActivity::class.java).intent.getStringExtra("type"))
        // The bottom button logs out: it clears the stored token, finishes settings, and the me
        // tab falls back to the guest view.
        setup.click(R.id.tv_list_bottom)
        assertEquals("", app.getToken())
        assertTrue(setup.isFinishing)
        assertEquals("马上登录", meTab().text(R.id.tv_personal_name))
    }
}
