/*
 * Drives the app's first launch under Robolectric against the stub server that StubTest starts,
 * following the path a user takes. It builds the splash activity and accepts the agreement dialog.
 * It then follows each started intent with next, which checks the target class, first to the shop
 * list and then, after a tap on the first shop, to the main activity. At each step print lays the
 * screen out at a 1080-pixel width and prints its visible non-blank texts, so the console shows
 * what a user would read.
 */
package com.example.jinhaigang

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.jinhaigang.login.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The README's start command: starts the stub server, launches the launcher activity the way a
 * device would and walks through the first launch, printing each screen it reaches.
 * Not part of the test run (see app/pom.xml).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : StubTest() {

    /**
     * Walks the tree depth first and never visits the children of a view that is not VISIBLE, so a
     * hidden container hides its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun print(title: String, root: View) {
        // The tall AT_MOST height lets content taller than a screen take its full height, and
        // layout below uses that measured height.
        if (root is RecyclerView || root is ViewGroup) root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, 1080, root.measuredHeight)
        println("\n=== $title")
        texts(root).forEach { println("  $it") }
    }

    private fun print(activity: Activity) = print(activity.javaClass.simpleName, activity.window.decorView)

    private fun print(dialog: Dialog) = print("dialog", dialog.window!!.decorView)

    @Test
    fun start() {
        println("stub server at " + app.getString(R.string.base_url))
        // setup() takes the activity through create, start and resume, so the agreement dialog
        // read next has already been shown.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        print(splash)
        val agreement = ShadowDialog.getLatestDialog()
        print(agreement)
        println("-> 同意")
        agreement.findViewById<View>(R.id.btn_dialog_protocol_ty).performClick()
        // Advances the main looper's clock by two seconds so that work posted with a delay after
        // the tap runs before the started activity is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val shops = next(splash, com.example.jinhaigang.home.activity.SelectShopActivity::class.java)
        print(shops)
        // itemAt lays the list out first; without that, no view holder exists for position 0.
        val first = shops.findViewById<RecyclerView>(R.id.rv_list).itemAt(0)
        println("-> " + first.text(R.id.tv_item_text_title))
        first.performClick()
        print(next(shops, MainActivity::class.java))
    }
}
