package com.example.jinhaigang.common

import android.support.v7.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable

/**
 * Screens set their layout in onCreate; right after it initData, initView and setListeners run in
 * that order. The requests a screen subscribes are cleared when it is destroyed.
 */
abstract class BaseActivity : AppCompatActivity() {
    val disposables = CompositeDisposable()

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        initData()
        initView()
        setListeners()
    }

    open fun initData() {}

    open fun initView() {}

    open fun setListeners() {}

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
