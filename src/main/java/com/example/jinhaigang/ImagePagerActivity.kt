/*
 * Shows the pictures from the "image_urls" extra as swipeable pages, with a "current/total"
 * counter. BaseActivity's setContentView, called in onCreate, runs initView. initView builds one
 * ImageView per address, hands them to SlideImage, and keeps the counter in step with the pager.
 */
package com.example.jinhaigang

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.util.ui.SlideImage
import com.example.jinhaigang.util.ui.loadImage

/** The pictures of the "image_urls" extra, one a page; a tap closes the viewer. */
class ImagePagerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_pager)
    }

    override fun initView() {
        // A missing extra gives an empty list, so the pager has no pages and the counter stays
        // blank.
        val urls = intent.getStringArrayListExtra("image_urls") ?: arrayListOf()
        val pager = findViewById<ViewPager>(R.id.vp_image_pager)
        val index = findViewById<TextView>(R.id.tv_image_pager_index)
        val slides = SlideImage(pager, this, LinearLayout(this))
        slides.setImages(urls.map { url -> ImageView(this).apply { loadImage(url) } })
        slides.setItemOnClick { finish() }
        index.text = if (urls.isEmpty()) "" else "1/${urls.size}"
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // position is zero-based, so with five pictures the third page reads 3/5.
                index.text = "${position + 1}/${urls.size}"
            }
        })
    }
}
