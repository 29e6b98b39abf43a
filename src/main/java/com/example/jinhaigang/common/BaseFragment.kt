package com.example.jinhaigang.common

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import io.reactivex.disposables.CompositeDisposable

/**
 * A page of the main screen: initView and initData once its view exists, lazyLoad the first time
 * the page is shown, onFragmentPause when it is hidden.
 */
abstract class BaseFragment : Fragment() {
    val disposables = CompositeDisposable()
    private var lazyLoaded = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
        if (userVisibleHint) loadOnce()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isVisibleToUser) onFragmentPause()
        else if (view != null) loadOnce()
    }

    private fun loadOnce() {
        if (lazyLoaded) return
        lazyLoaded = true
        lazyLoad()
    }

    open fun initView() {}

    open fun initData() {}

    open fun lazyLoad() {}

    open fun onFragmentPause() {}

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
}
