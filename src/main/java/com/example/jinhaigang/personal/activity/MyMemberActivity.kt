/*
 * Reuses the list layout only for its top text. After vip/info answers, that text is made visible
 * and set to the company name and level.
 */
package com.example.jinhaigang.personal.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseActivity

/** The user's member level. */
class MyMemberActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
    }

    override fun initView() {
        findViewById<ImageView>(R.id.img_head_left).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_head_title).text = "会员等级"
        loadVip { vip ->
            val top = findViewById<TextView>(R.id.tv_list_top)
            top.visibility = View.VISIBLE
            // E.g. vip_level 3 gives gsname followed by "  当前等级：LV3".
            top.text = vip.gsname + "  当前等级：LV" + vip.vip_level
        }
    }
}
