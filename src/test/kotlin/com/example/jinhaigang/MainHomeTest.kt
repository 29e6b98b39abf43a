/*
 * Drives the main screen through Robolectric against the stub data of StubTest. Each test stores a
 * shop with chooseShop, logs in if it needs to, and starts or launches MainActivity. It then
 * clicks views and reads back text, list sizes, toasts and started intents.
 * shadowOf(activity).nextStartedActivity hands each started intent out once, so every click is
 * checked right after it and no earlier intent leaks into a later assertion. Tests that replay
 * lifecycle steps keep the controller from launch, while the others use start. specDialog reaches
 * the spec dialog by clicking a grid item's cart icon and reading the newest dialog.
 */
package com.example.jinhaigang

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.example.jinhaigang.classif.activity.ProductDetailsActivity
import com.example.jinhaigang.home.activity.LimitedTimeActivity
import com.example.jinhaigang.home.activity.ProductListActivity
import com.example.jinhaigang.home.activity.SearchForActivity
import com.example.jinhaigang.home.activity.SelectShopActivity
import com.example.jinhaigang.login.LoginActivity
import com.example.jinhaigang.login.WebViewActivity
import com.example.jinhaigang.util.ui.LoadMoreScrollView
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Main screen, home tab, the spec dialog from home, the image viewer. */
@RunWith(RobolectricTestRunner::class)
class MainHomeTest : StubTest() {

    /**
     * Stores the default shop first, because MainActivity redirects to the shop choice when the
     * stored shop is not listed (see aStoredShopNoLongerListedReopensTheShopChoice).
     */
    private fun main(): MainActivity {
        chooseShop()
        return start(MainActivity::class.java)
    }

    private fun MainActivity.list(id: Int) = findViewById<RecyclerView>(id)

    /** Opens the spec dialog of a product of the home grid and returns its view. */
    private fun MainActivity.specDialog(position: Int): View {
        // Clicks the cart icon inside the grid item rather than the item itself, which is what
        // raises the spec dialog.
        list(R.id.rv_home_hot2).itemAt(position).findViewById<View>(R.id.img_item_cart_product_gwc).performClick()
        // The dialog is read through its window's decor view so its views can be found by id like
        // an activity's. The window is taken as non-null once the dialog is shown.
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun tabsSwitchThePagesAndMarkTheChosenTab() {
        val main = main()
        val pager = main.findViewById<ViewPager>(R.id.vp_main_home)
        // The cart tab moves the pager to page 2 and selects child 1 of the cart tab, while the
        // home tab's child 1 is cleared.
        main.click(R.id.lin_main_cart)
        assertEquals(2, pager.currentItem)
        assertTrue(main.findViewById<android.view.ViewGroup>(R.id.lin_main_cart).getChildAt(1).isSelected)
        assertFalse(main.findViewById<android.view.ViewGroup>(R.id.lin_main_home).getChildAt(1).isSelected)
        // The category shortcut in the home header moves the pager to page 1. The category tab
        // marks child 0, not child 1 as the cart tab does.
        main.click(R.id.tv_home_topfenlei)
        assertEquals(1, pager.currentItem)
        assertTrue(main.findViewById<android.view.ViewGroup>(R.id.lin_main_classif).getChildAt(0).isSelected)
    }

    @Test
    fun theProductListCategoryButtonSwitchesToTheCategoriesTab() {
        val main = main()
        // ProductListActivity starts while main is alive, with empty search and category extras.
        // Its category button must finish it and move the existing main pager, so the pager of the
        // first instance is read.
        val list = start(ProductListActivity::class.java, Intent().putExtra("searchContent", "").putExtra("classif", ""))
        list.click(R.id.img_product_list_classif)
        assertTrue(list.isFinishing)
        assertEquals(1, main.findViewById<ViewPager>(R.id.vp_main_home).currentItem)
    }

    @Test
    fun backOnceShowsTheHintWhichLapsesAfterThreeSeconds() {
        val main = main()
        // Calls the activity's onKeyDown override directly with a back-key down event.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("再按一次退出程序", toast())
        assertFalse(main.isFinishing)
        // Advances the main looper past the three-second window, so the next press counts as a
        // first press again: the hint reappears and the activity keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Clears recorded toasts so the next assertion can only pass on a toast raised by the
        // second press.
        org.robolectric.shadows.ShadowToast.reset()
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("再按一次退出程序", toast())
        assertFalse(main.isFinishing)
    }

    @Test
    fun aStoredShopNoLongerListedReopensTheShopChoice() {
        // Shop id 9 is not in the listed shops, so main starts SelectShopActivity with type home
        // instead of staying on the home tab.
        chooseShop("9", "已关闭的店")
        val main = start(MainActivity::class.java)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SelectShopActivity::class.java.name, intent.component!!.className)
        assertEquals("home", intent.getStringExtra("type"))
    }

    @Test
    fun loggedInTheCouponDialogClaimsEachCouponOnce() {
        chooseShop()
        login()
        start(MainActivity::class.java)
        // Picks out the coupon dialog by its claim button rather than taking the latest dialog.
        val dialog = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.btn_dialog_coupon) != null }
        assertEquals(2, dialog.findViewById<RecyclerView>(R.id.rv_dialog_coupon).adapter!!.itemCount)
        // One claim button claims the whole offer. Idling lets the reply close the dialog and show
        // the success toast.
        dialog.findViewById<View>(R.id.btn_dialog_coupon).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals("领取成功", toast())
        // Starting main a second time must not offer the claimed coupons again: across both starts
        // only one distinct coupon dialog has been shown.
        start(MainActivity::class.java)
        assertEquals(1, ShadowDialog.getShownDialogs().filter { it.findViewById<View>(R.id.btn_dialog_coupon) != null }.distinct().size)
    }

    @Test
    fun homeShowsTheShopsBannersIconsHotListSaleAndProducts() {
        val main = main()
        assertEquals("示例商城·中心店", main.text(R.id.tv_home_shopName))
        // With the default shop: 4 strip items, 4 icons, 3 hot items and a first grid page of 6
        // products.
        assertEquals(4, main.list(R.id.rv_home_top).adapter!!.itemCount)
        assertEquals(4, main.list(R.id.rv_home_classif).adapter!!.itemCount)
        assertEquals(3, main.list(R.id.rv_home_hot1).adapter!!.itemCount)
        assertEquals(6, main.list(R.id.rv_home_hot2).adapter!!.itemCount)
        // the sale ends 30 hours after the stub started: 6 hours within the day, less a tick
        assertEquals("05", main.text(R.id.tv_home_hour))
        // The minutes follow from the same one-tick shortfall as the hours: 6 h less a tick reads
        // 05 h 59 min.
        assertEquals("59", main.text(R.id.tv_home_minute))
    }

    @Test
    fun aBannerWithALinkOpensItsProduct() {
        val main = main()
        val banner = main.findViewById<Banner>(R.id.banner)
        // ViewPager creates its page views while it is measured, so the banner is measured and
        // laid out at 1080×400 first. Without this the pager would have no child 0 to click.
        banner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        banner.layout(0, 0, 1080, 400)
        (banner.getChildAt(0) as ViewPager).getChildAt(0).performClick()
        val details = next(main, ProductDetailsActivity::class.java)
        assertEquals("东北大米 5kg", details.text(R.id.tv_product_details_name))
    }

    @Test
    fun theCategoryStripAndTheIconsOpenTheirScreens() {
        val main = main()
        // The first strip item starts nothing. The third sends classif "2" to the screen it opens.
        main.list(R.id.rv_home_top).itemAt(0).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        main.list(R.id.rv_home_top).itemAt(2).performClick()
        assertEquals("2", shadowOf(main).nextStartedActivity.getStringExtra("classif"))
        val icons = main.list(R.id.rv_home_classif)
        // Icons in order: zone with pro_type 1, the sale, zone with pro_type 2, and a web page
        // whose url ends in merchant=1.
        icons.itemAt(0).performClick()
        assertEquals("1", next(main, ProductListActivity::class.java).intent.getStringExtra("pro_type"))
        icons.itemAt(1).performClick()
        next(main, LimitedTimeActivity::class.java)
        icons.itemAt(2).performClick()
        assertEquals("2", shadowOf(main).nextStartedActivity.getStringExtra("pro_type"))
        icons.itemAt(3).performClick()
        assertTrue(next(main, WebViewActivity::class.java).intent.getStringExtra("url")!!.endsWith("merchant=1"))
        main.click(R.id.tv_home_search)
        next(main, SearchForActivity::class.java)
        main.click(R.id.tv_home_shopName)
        assertEquals("home", next(main, SelectShopActivity::class.java).intent.getStringExtra("type"))
    }

    @Test
    fun theProductGridPagesUntilAnEmptyPage() {
        val main = main()
        val scroll = main.findViewById<LoadMoreScrollView>(R.id.loadM_home)
        // Scrolling to the end loads the next page: 6 becomes 10. A second scroll adds nothing and
        // shows the no-more toast, and pulling to refresh goes back to the first 6.
        scroll.scrollToEnd()
        assertEquals(10, main.list(R.id.rv_home_hot2).adapter!!.itemCount)
        scroll.scrollToEnd()
        assertEquals(10, main.list(R.id.rv_home_hot2).adapter!!.itemCount)
        assertEquals("没有更多了", toast())
        main.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.refresh_home).pull()
        assertEquals(6, main.list(R.id.rv_home_hot2).adapter!!.itemCount)
    }

    @Test
    fun comingBackToHomeReloadsTheFirstPageOfTheStoredShop() {
        chooseShop()
        val controller = launch(MainActivity::class.java)
        val main = controller.get()
        // The grid is paged to 10 before leaving. Coming back must reload the first page, so the
        // count drops to 6.
        main.findViewById<LoadMoreScrollView>(R.id.loadM_home).scrollToEnd()
        controller.comeBack()
        assertEquals(6, main.list(R.id.rv_home_hot2).adapter!!.itemCount)
        main.findViewById<LoadMoreScrollView>(R.id.loadM_home).scrollToEnd()
        // The stored shop changes while main is away, so coming back shows the new shop's name and
        // its products, starting with 牙膏 120g.
        chooseShop("2", "示例商城·东城店")
        controller.comeBack()
        assertEquals("示例商城·东城店", main.text(R.id.tv_home_shopName))
        assertEquals("牙膏 120g", main.list(R.id.rv_home_hot2).itemAt(0).text(R.id.tv_item_cart_product_name))
    }

    @Test
    fun aFailedLoadAsksForTheSamePageAgainAndStopsTheSpinner() {
        // 10 is the grid size reached after one scroll in the paging test above.
        main().assertFailedLoadsRecover(R.id.loadM_home, R.id.refresh_home, R.id.rv_home_hot2, 10)
    }

    @Test
    fun leavingAScreenStopsItsSaleCountdown() {
        chooseShop()
        val home = launch(MainActivity::class.java)
        val sale = launch(LimitedTimeActivity::class.java)
        // Both screens run a sale countdown. Their seconds text is captured before both are
        // destroyed.
        val seconds = listOf(home.get().findViewById<TextView>(R.id.tv_home_second), sale.get().findViewById<TextView>(R.id.tv_limited_time_miao))
        val shown = seconds.map { it.text.toString() }
        home.pause().stop().destroy()
        sale.pause().stop().destroy()
        // Waits real time past one second and then idles the looper, so a countdown still ticking
        // on either clock would have changed a seconds field.
        Thread.sleep(1100)
        idle()
        assertEquals(shown, seconds.map { it.text.toString() })
    }

    @Test
    fun customerServiceDialsTheShopOrSaysItHasNoNumber() {
        val main = main()
        // CALL_PHONE is granted before the click, so the next started intent read is the dial
        // intent.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CALL_PHONE)
        main.click(R.id.tv_home_kefu)
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0571-88880001", dial.dataString)
        // Shop 2 has no service number, so the same click only toasts.
        chooseShop("2", "示例商城·东城店")
        val other = start(MainActivity::class.java)
        other.click(R.id.tv_home_kefu)
        assertEquals("该门店暂无客服电话", toast())
    }

    @Test
    fun specDialogPicksInStockSpecsWithFallbacksAndAddsToTheCart() {
        chooseShop()
        login()
        val controller = launch(MainActivity::class.java)
        val main = controller.get()
        // The cart badge is hidden before anything is added.
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_main_gwcNum).visibility)
        val dialog = main.specDialog(0)
        // Before a spec is picked the price is 39.90. Spec 1 then shows its own price, stock and
        // name, and spec 0 brings the stock back to 120.
        assertEquals("￥39.90", dialog.text(R.id.tv_dialog_product_details_price))
        val specs = dialog.findViewById<RecyclerView>(R.id.rv_dialog_product_details)
        specs.itemAt(1).performClick()
        assertEquals("￥49.90", dialog.text(R.id.tv_dialog_product_details_price))
        assertEquals("库存：20件", dialog.text(R.id.tv_dialog_product_details_kucun))
        assertEquals("已选：礼盒装", dialog.text(R.id.tv_dialog_product_details_guige))
        specs.itemAt(0).performClick()
        assertEquals("库存：120件", dialog.text(R.id.tv_dialog_product_details_kucun))
        // Minus at quantity 1 leaves 1, so the quantity never drops below 1. Two plus presses then
        // give 3.
        dialog.findViewById<View>(R.id.tv_dialog_product_details_jian).performClick()
        assertEquals("1", dialog.text(R.id.tv_dialog_product_details_num))
        dialog.findViewById<View>(R.id.tv_dialog_product_details_jia).performClick()
        dialog.findViewById<View>(R.id.tv_dialog_product_details_jia).performClick()
        assertEquals("3", dialog.text(R.id.tv_dialog_product_details_num))
        dialog.findViewById<View>(R.id.tv_dialog_product_details_gwc).performClick()
        // Idling lets the add-to-cart reply arrive before its toast is read.
        idle()
        assertEquals("加入购物车成功", toast())
        // Coming back refreshes the badge. After adding quantity 3 of one spec it reads 1, not 3.
        controller.comeBack()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_main_gwcNum).visibility)
        assertEquals("1", main.text(R.id.tv_main_gwcNum))
    }

    @Test
    fun specDialogRefusesOutOfStockSpecsAndAsksToChooseOne() {
        val main = main()
        // Spec 1 of the product at grid position 2 is out of stock. Clicking it leaves the prompt
        // in the chosen-spec field, so adding refuses with the choose-a-spec toast.
        val dialog = main.specDialog(2)
        dialog.findViewById<RecyclerView>(R.id.rv_dialog_product_details).itemAt(1).performClick()
        assertEquals("请选择规格", dialog.text(R.id.tv_dialog_product_details_guige))
        dialog.findViewById<View>(R.id.tv_dialog_product_details_gwc).performClick()
        assertEquals("还未选择规格哦！", toast())
    }

    @Test
    fun loggedOutTheSpecDialogSendsToLogin() {
        val main = main()
        val dialog = main.specDialog(0)
        dialog.findViewById<RecyclerView>(R.id.rv_dialog_product_details).itemAt(0).performClick()
        // With the quantity field emptied, plus gives 2.
        dialog.findViewById<TextView>(R.id.tv_dialog_product_details_num).text = ""
        dialog.findViewById<View>(R.id.tv_dialog_product_details_jia).performClick()
        assertEquals("2", dialog.text(R.id.tv_dialog_product_details_num))
        // With the quantity emptied again and nobody logged in, adding gives the login toast and
        // starts LoginActivity.
        dialog.findViewById<TextView>(R.id.tv_dialog_product_details_num).text = ""
        dialog.findViewById<View>(R.id.tv_dialog_product_details_gwc).performClick()
        assertEquals("该功能需登录使用哦！", toast())
        next(main, LoginActivity::class.java)
    }

    @Test
    fun theDialogImageOpensTheViewerOnThePictureShown() {
        val main = main()
        val dialog = main.specDialog(0)
        dialog.findViewById<View>(R.id.img_dialog_product_details_img).performClick()
        // With no spec picked, the viewer gets a single url, the product's p1.png. Reading
        // nextStartedActivity consumes that intent, so next() below sees only the second one.
        val urls = shadowOf(main).nextStartedActivity.getStringArrayListExtra("image_urls")!!
        assertTrue(urls.single().endsWith("img/p1.png"))
        // Picking spec 1 switches the image to p1b.png. The viewer then has one url, one page and
        // index 1/1.
        dialog.findViewById<RecyclerView>(R.id.rv_dialog_product_details).itemAt(1).performClick()
        dialog.findViewById<View>(R.id.img_dialog_product_details_img).performClick()
        val viewer = next(main, ImagePagerActivity::class.java)
        assertTrue(viewer.intent.getStringArrayListExtra("image_urls")!!.single().endsWith("img/p1b.png"))
        assertEquals("1/1", viewer.text(R.id.tv_image_pager_index))
        assertEquals(1, viewer.findViewById<ViewPager>(R.id.vp_image_pager).adapter!!.count)
    }
}
