/*
 * A base for screens with the shared header and one list filled by a single request. A subclass
 * supplies the title, the adapter and the request, and may override onLoaded. initView runs from
 * setContentView, sets up the header and list, then calls load. load parses the reply's data into
 * a List of itemType, fills the adapter, toggles the empty view and calls onLoaded with the parsed
 * items.
 */
package com.example.jinhaigang.common

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.jinhaigang.R
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/** A screen with the shared header and one list of itemType, loaded from one request. */
abstract class BaseListActivity<T>(private val itemType: Class<T>) : BaseActivity() {
    protected abstract val screenTitle: String
    protected abstract val adapter: BaseAdapter<T>

    protected abstract fun request(): Observable<String>

    protected open fun onLoaded(list: List<T>) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
    }

    override fun initView() {
        findViewById<ImageView>(R.id.img_head_left).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_head_title).text = screenTitle
        val list = findViewById<RecyclerView>(R.id.rv_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        load()
    }

    /**
     * Public, so a screen can reload the list; each call shows a new loading dialog.
     */
    fun load() {
        val dialog = showLoadingDialog()
        request().compose(LoadingTransformer.create(dialog))
            .subscribe(object : ResultObserver<BaseResultBean<JsonElement>>(this, dialog) {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onFailure(message: String) {
                    showToast(message)
                }

                override fun onSuccess(t: BaseResultBean<JsonElement>) {
                    if (t.code != 200) {
                        showToast(t.msg)
                        return
                    }
                    // The element type is known only at run time, so the list type is built from
                    // itemType. With ShopBean::class.java it becomes List<ShopBean>.
                    val items: List<T> = Gson().fromJson(t.data, TypeToken.getParameterized(List::class.java, itemType).type)
                    adapter.setData(items)
                    // The empty view appears only for a successful empty list. A non-200 reply
                    // returns above and leaves the previous list and empty-view state unchanged.
                    findViewById<View>(R.id.tv_list_empty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    onLoaded(items)
                }
            })
    }
}
