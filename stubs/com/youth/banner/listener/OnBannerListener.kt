// Stand-in for the banner library's tap listener: the position of the tapped image.
package com.youth.banner.listener

fun interface OnBannerListener {
    fun OnBannerClick(position: Int)
}
