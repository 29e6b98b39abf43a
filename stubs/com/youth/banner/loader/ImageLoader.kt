// Stand-in for the banner library's image loader: the app says how a banner image is shown.
package com.youth.banner.loader

import android.content.Context
import android.widget.ImageView

abstract class ImageLoader {
    abstract fun displayImage(context: Context, path: Any, view: ImageView)

    open fun createImageView(context: Context): ImageView = ImageView(context)
}
