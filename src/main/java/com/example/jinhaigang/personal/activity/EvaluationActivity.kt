/*
 * Fills in BaseListActivity for reviews parsed as EvaluationBean, shown as two-line text rows.
 */
package com.example.jinhaigang.personal.activity

import com.example.jinhaigang.common.BaseListActivity
import com.example.jinhaigang.common.TextRowAdapter
import com.example.jinhaigang.model.EvaluationBean
import com.example.jinhaigang.util.net.ApiClient

/** The reviews of the product of the "ProductId" extra. */
class EvaluationActivity : BaseListActivity<EvaluationBean>(EvaluationBean::class.java) {
    override val screenTitle = "商品评价"
    /**
     * Line one joins username and content with a full-width colon, e.g. "A：good"; line two is
     * addtime.
     */
    override val adapter = TextRowAdapter<EvaluationBean>({ it.username + "：" + it.content }, { it.addtime })

    override fun request() = ApiClient.getInstance().get("pinglun", "list", mapOf("proid" to intent.getStringExtra("ProductId")))
}
