package com.example.jinhaigang.personal.activity

import com.example.jinhaigang.common.BaseListActivity
import com.example.jinhaigang.common.TextRowAdapter
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.model.TeamBean
import com.example.jinhaigang.util.net.ApiClient

/**
 * Lists the user's team members via BaseListActivity: a GET to vip/team with the token, each row
 * showing name and phone over the join time.
 */
class MyTeamActivity : BaseListActivity<TeamBean>(TeamBean::class.java) {
    override val screenTitle = "我的团队"
    override val adapter = TextRowAdapter<TeamBean>({ it.name + "  " + it.phone }, { "加入时间：" + it.addtime })

    override fun request() = ApiClient.getInstance().get("vip", "team", mapOf("token" to getToken()))
}
