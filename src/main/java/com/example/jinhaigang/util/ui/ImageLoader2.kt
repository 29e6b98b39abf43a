package com.example.jinhaigang.util.ui

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.example.jinhaigang.R

/**
 * Loads a picture into an image view, with the default picture meanwhile and on failure. isCircle
 * crops it round; type "CircularBead" rounds its corners by radius.
 */
object ImageLoader2 {
    fun loadImage(view: ImageView, url: Any?, isCircle: Boolean = false, type: String = "", radius: Int = 0) {
        var options = RequestOptions().placeholder(R.drawable.default_img).error(R.drawable.default_img)
        if (isCircle) options = options.circleCrop()
        else if (type == "CircularBead") options = options.transform(RoundedCorners(maxOf(radius, 1)))
        Glide.with(view).load(url).apply(options).into(view)
    }
}

fun ImageView.loadImage(url: Any?, isCircle: Boolean = false, type: String = "", radius: Int = 0) =
    ImageLoader2.loadImage(this, url, isCircle, type, radius)
