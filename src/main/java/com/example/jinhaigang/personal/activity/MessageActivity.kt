package com.example.jinhaigang.personal.activity

import com.example.jinhaigang.common.BaseListActivity
import com.example.jinhaigang.common.TextRowAdapter
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.model.MessageBean
import com.example.jinhaigang.util.net.ApiClient

/**
 * Lists the user's messages via BaseListActivity: a GET to vip/message with the token, each row
 * showing the title, then content and addtime two spaces apart.
 */
class MessageActivity : BaseListActivity<MessageBean>(MessageBean::class.java) {
    override val screenTitle = "我的消息"
    override val adapter = TextRowAdapter<MessageBean>({ it.title }, { it.content + "  " + it.addtime })

    override fun request() = ApiClient.getInstance().get("vip", "message", mapOf("token" to getToken()))
}
