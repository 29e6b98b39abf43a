package com.example.jinhaigang.personal.activity

import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.util.net.ApiClient

/** The products the user has viewed, latest first. */
class BrowseRecordsActivity : MyCollectionActivity() {
    override val screenTitle = "浏览记录"

    override fun request() = ApiClient.getInstance().get("vip", "browse", mapOf("token" to getToken()))
}
