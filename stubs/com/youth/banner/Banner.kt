// Stand-in for the banner view library the app was written against (not served by a registry):
// a pager of images that turns every delay, loads each image through the given ImageLoader and
// reports taps by position. Only the members the app calls.
package com.youth.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.loader.ImageLoader

class Banner(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val pager = ViewPager(context)
    private val handler = Handler(Looper.getMainLooper())
    private var images: List<Any> = emptyList()
    private var delayTime = 2000L
    private var imageLoader: ImageLoader? = null
    private var listener: OnBannerListener? = null
    private val turn = object : Runnable {
        override fun run() {
            // The stub jumps from the last image straight back to the first through the pager and
            // draws no indicator. The banner library instead loops seamlessly over extra padded
            // pages and shows an indicator.
            if (images.size > 1) pager.currentItem = (pager.currentItem + 1) % images.size
            handler.postDelayed(this, delayTime)
        }
    }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setImages(images: List<Any>): Banner {
        this.images = images
        return this
    }

    fun setDelayTime(delayTime: Int): Banner {
        this.delayTime = delayTime.toLong()
        return this
    }

    fun setImageLoader(imageLoader: ImageLoader): Banner {
        this.imageLoader = imageLoader
        return this
    }

    fun setOnBannerListener(listener: OnBannerListener): Banner {
        this.listener = listener
        return this
    }

    /** Shows the images from the first and starts turning them. */
    fun start(): Banner {
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = images.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = imageLoader?.createImageView(context) ?: ImageView(context)
                view.scaleType = ImageView.ScaleType.CENTER_CROP
                imageLoader?.displayImage(context, images[position], view)
                view.setOnClickListener { listener?.OnBannerClick(position) }
                container.addView(view)
                return view
            }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        handler.removeCallbacks(turn)
        handler.postDelayed(turn, delayTime)
        return this
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(turn)
        super.onDetachedFromWindow()
    }
}
