/*
 * The phone is filled at once from getUserPhone. The logo and company name wait for the vip/info
 * reply through loadVip, and the back arrow finishes.
 */
package com.example.jinhaigang.personal.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.getUserPhone
import com.example.jinhaigang.util.ui.loadImage

/** The user's logo, company name and phone. */
class MyProfileActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)
    }

    override fun initView() {
        findViewById<ImageView>(R.id.img_head_left).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_head_title).text = "个人资料"
        findViewById<TextView>(R.id.tv_my_profile_phone).text = "手机号码：" + getUserPhone()
        // If vip/info fails or returns a code other than 200, loadVip only toasts, and these two
        // views keep their layout content.
        loadVip { vip ->
            findViewById<ImageView>(R.id.img_my_profile_logo).loadImage(vip.vip_userlogo, isCircle = true)
            findViewById<TextView>(R.id.tv_my_profile_name).text = "公司/门店：" + vip.gsname
        }
    }
}
