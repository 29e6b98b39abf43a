/*
 * Checks the splash screen and shop choice. A first launch shows the agreement dialog and stores
 * consent. About two seconds later the splash opens either shop choice or, with a stored user, the
 * main screen. Picking a shop from the splash path starts the main screen for it. Picking one from
 * home only finishes, and home reloads when it resumes.
 */
package com.example.jinhaigang

import android.content.Context
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.example.jinhaigang.home.activity.SelectShopActivity
import com.example.jinhaigang.login.SplashActivity
import com.example.jinhaigang.login.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Launch and shop choice. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest : StubTest() {

    /**
     * Builds the splash through its full start-up, so any dialog and delayed work are already
     * scheduled.
     */
    private fun splash(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun firstLaunchAsksForAgreementThenOpensShopChoiceAfterTwoSeconds() {
        val splash = splash()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Agreeing closes the dialog and stores isXieYi as true under the "Account" preferences.
        dialog.findViewById<View>(R.id.btn_dialog_protocol_ty).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(app.getSharedPreferences("Account", Context.MODE_PRIVATE).getBoolean("isXieYi", false))
        // At 1.9 s nothing has started yet. Another 0.2 s, to 2.1 s, passes the delay, and shop
        // choice opens with type "splash" and two shops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val shops = next(splash, SelectShopActivity::class.java)
        assertEquals("splash", shops.intent.getStringExtra("type"))
        assertEquals(2, shops.findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount)
    }

    @Test
    fun laterLaunchWithAStoredUserSkipsTheDialogAndOpensTheMainScreen() {
        // With consent stored, a chosen shop and a login, the splash adds no dialog and opens the
        // main screen after 2 s.
        app.getSharedPreferences("Account", Context.MODE_PRIVATE).edit().putBoolean("isXieYi", true).apply()
        chooseShop()
        login()
        val dialogs = ShadowDialog.getShownDialogs().size
        val splash = splash()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        next(splash, MainActivity::class.java)
    }

    @Test
    fun agreementLinksOpenTheWebPage() {
        val splash = splash()
        val text = ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(R.id.tv_dialog_protocol_xieyi)
        val spans = (text.text as android.text.Spanned).getSpans(0, text.text.length, android.text.style.ClickableSpan::class.java)
        // The agreement text holds five clickable links, and the first opens the 用户协议 page.
        assertEquals(5, spans.size)
        spans[0].onClick(text)
        val page = next(splash, WebViewActivity::class.java)
        assertEquals("用户协议", page.text(R.id.tv_head_title))
    }

    @Test
    fun pickingAShopStoresItAndTheHomeTabShowsItsProducts() {
        // With type "splash", picking shop 1 finishes the chooser and starts the main screen. Home
        // shows that shop's name and its two hot products.
        val shops = start(SelectShopActivity::class.java, android.content.Intent().putExtra("type", "splash"))
        shops.findViewById<RecyclerView>(R.id.rv_list).itemAt(1).performClick()
        assertTrue(shops.isFinishing)
        val main = next(shops, MainActivity::class.java)
        assertEquals("示例商城·东城店", main.text(R.id.tv_home_shopName))
        val grid = main.findViewById<RecyclerView>(R.id.rv_home_hot2)
        assertEquals(2, grid.adapter!!.itemCount)
        assertEquals("牙膏 120g", grid.itemAt(0).text(R.id.tv_item_cart_product_name))
    }

    @Test
    fun choosingAnotherShopFromHomeGoesBackAndHomeReloadsForIt() {
        chooseShop()
        val controller = launch(MainActivity::class.java)
        val main = controller.get()
        main.click(R.id.tv_home_shopName)
        val shops = next(main, SelectShopActivity::class.java)
        // Opened from home without the splash type, the pick finishes the chooser and starts
        // nothing. Resuming home then shows the new shop and its products.
        shops.findViewById<RecyclerView>(R.id.rv_list).itemAt(1).performClick()
        assertTrue(shops.isFinishing)
        assertNull(shadowOf(shops).nextStartedActivity)
        controller.comeBack()
        assertEquals("示例商城·东城店", main.text(R.id.tv_home_shopName))
        assertEquals(2, main.findViewById<RecyclerView>(R.id.rv_home_hot2).adapter!!.itemCount)
    }
}
