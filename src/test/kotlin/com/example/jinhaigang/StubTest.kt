package com.example.jinhaigang

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.example.jinhaigang.common.getPrefs
import com.example.jinhaigang.login.LoginActivity
import android.support.v7.widget.RecyclerView
import com.example.jinhaigang.util.net.ApiClient
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.net.URL

/**
 * Each test runs against a fresh stub server at the app's base_url. Requests run at once on the
 * calling thread; their results arrive on the main looper, as on a device, when it is idled.
 */
abstract class StubTest {
    lateinit var server: StubServer
    /** An error thrown in a request's callback: it fails the test, as it stops the app on a device. */
    private var crash: Throwable? = null
    val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        val url = URL(app.getString(R.string.base_url))
        server = StubServer(url.host, url.port).start()
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setErrorHandler { crash = it }
        ApiClient.getInstance().init(app)
    }

    @After
    fun stopServer() {
        server.stop()
        RxJavaPlugins.reset()
        crash?.let { throw it }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent()): ActivityController<T> {
        val controller = Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup()
        idle()
        return controller
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent()): T = launch(cls, intent).get()

    /** Leaves the screen for another one and comes back to it. */
    fun <T : Activity> ActivityController<T>.comeBack(): T {
        pause().stop().restart().start().resume()
        idle()
        return get()
    }

    /** The activity the given one started last, brought up the way the system would. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        org.junit.Assert.assertEquals(cls.name, intent?.component?.className)
        return start(cls, intent)
    }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun Activity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** The row at position, after laying the list out at a phone's width. */
    fun RecyclerView.itemAt(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Pulls the list down, as a user does to refresh it. */
    fun android.support.v4.widget.SwipeRefreshLayout.pull() {
        val field = android.support.v4.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        field.isAccessible = true
        isRefreshing = true
        (field.get(this) as android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    /** Runs block while the server is down, as when the network drops, then brings it back. */
    fun offline(block: () -> Unit) {
        server.stop()
        block()
        server.start()
    }

    /**
     * Loads more and then refreshes while the server is down: the next load-more brings the page
     * after those shown (count items in all), and the refresh spinner stops.
     */
    fun Activity.assertFailedLoadsRecover(scroll: Int, refresh: Int, list: Int, count: Int) {
        offline { findViewById<com.example.jinhaigang.util.ui.LoadMoreScrollView>(scroll).scrollToEnd() }
        findViewById<com.example.jinhaigang.util.ui.LoadMoreScrollView>(scroll).scrollToEnd()
        org.junit.Assert.assertEquals(count, findViewById<RecyclerView>(list).adapter!!.itemCount)
        offline { findViewById<android.support.v4.widget.SwipeRefreshLayout>(refresh).pull() }
        org.junit.Assert.assertFalse(findViewById<android.support.v4.widget.SwipeRefreshLayout>(refresh).isRefreshing)
    }

    /** Scrolls a load-more view to its end, as a user does to see more. */
    fun com.example.jinhaigang.util.ui.LoadMoreScrollView.scrollToEnd() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 800)
        scrollTo(0, 0)
        scrollTo(0, 1_000_000)
        idle()
    }

    /** The spec sheet shown last. */
    fun specSheet(): View = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView

    /** Picks the spec at position in the sheet and taps add to cart. */
    fun View.addSpec(position: Int) {
        findViewById<RecyclerView>(R.id.rv_dialog_product_details).itemAt(position).performClick()
        findViewById<View>(R.id.tv_dialog_product_details_gwc).performClick()
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Chooses a shop the way SelectShopActivity stores it. */
    fun chooseShop(id: String = "1", name: String = "示例商城·中心店") {
        app.getPrefs().edit().putString("dianpuid", id).putString("dianpu_name", name)
            .putString("shop_list", "[{\"userId\":\"1\",\"title\":\"示例商城·中心店\"},{\"userId\":\"2\",\"title\":\"示例商城·东城店\"}]").apply()
    }

    /** Logs in through the login screen, in password mode. */
    fun login(phone: String = "13800000000", password: String = "123456"): LoginActivity {
        app.getSharedPreferences("Account", Context.MODE_PRIVATE).edit().putBoolean("isXieYi", true).apply()
        val login = start(LoginActivity::class.java)
        login.click(R.id.tv_login_typePassWord)
        login.type(R.id.edt_login_phone, phone)
        login.type(R.id.edt_login_password, password)
        login.findViewById<CheckBox>(R.id.cv_login_xieyi).isChecked = true
        login.click(R.id.tv_login_login)
        return login
    }
}
