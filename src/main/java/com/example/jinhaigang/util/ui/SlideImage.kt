/*
 * Shows a given list of image views as pager slides and keeps a row of dot views in step with the
 * current page. setImages builds the adapter over those exact views and wires each one's click to
 * the stored handler. setIndicators makes one dot per image, so it must come after setImages.
 * setItemOnClick may come before or after either call.
 */
package com.example.jinhaigang.util.ui

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

/** Slides of images in a pager, with one dot per slide that marks the current one. */
class SlideImage(private val pager: ViewPager, private val context: Context, private val dots: LinearLayout) {
    private var images: List<ImageView> = emptyList()
    private var onClick: (Int) -> Unit = {}

    fun setImages(images: List<ImageView>) {
        this.images = images
        // Each click listener reads the onClick field only when tapped, so a handler set later
        // still receives the index, e.g. 2 for the third image.
        images.forEachIndexed { index, image -> image.setOnClickListener { onClick(index) } }
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = images.size
            // Pages are the image views themselves, so a view matches its page only by identity.
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // The same view instance is added again each time its page is built; destroyItem
                // removes it first, so it never has two parents.
                container.addView(images[position])
                return images[position]
            }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
    }

    fun setIndicators(selectedRes: Int, unselectedRes: Int) {
        dots.removeAllViews()
        // One dot per image: three images give three dots, and an empty list leaves the row empty.
        images.forEach { _ -> dots.addView(ImageView(context).apply { setPadding(4, 0, 4, 0) }) }
        val mark = { current: Int ->
            for (i in 0 until dots.childCount) (dots.getChildAt(i) as ImageView).setImageResource(if (i == current) selectedRes else unselectedRes)
        }
        // Marks the pager's current item at once, before any page change fires.
        mark(pager.currentItem)
        // Removes every page listener on the pager, so calling this again does not stack dot
        // listeners.
        pager.clearOnPageChangeListeners()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = mark(position)
        })
    }

    fun setItemOnClick(onClick: (Int) -> Unit) {
        this.onClick = onClick
    }
}
