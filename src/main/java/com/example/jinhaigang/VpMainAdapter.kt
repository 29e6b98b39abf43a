/*
 * Serves a fixed list of fragments to a ViewPager by position; the page count is the list size, so
 * positions run from 0 to size − 1.
 */
package com.example.jinhaigang

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.example.jinhaigang.common.BaseFragment

/** The four pages of the main screen. */
class VpMainAdapter(fm: FragmentManager, private val fragments: List<BaseFragment>) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
