/*
 * Builds a one-row list and a bottom text view on the shared list layout. The row opens
 * SetPasswordActivity in change mode, and the bottom text logs out. Logging out clears the stored
 * session keys and the token held in memory, then closes the screen.
 */
package com.example.jinhaigang.personal.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.TextRowAdapter
import com.example.jinhaigang.common.TokenHolder
import com.example.jinhaigang.common.getPrefs
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.common.startActivity
import com.example.jinhaigang.login.SetPasswordActivity

/** Settings: change the password, or log out (the stored session is cleared). */
class SetupActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
    }

    override fun initView() {
        findViewById<ImageView>(R.id.img_head_left).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_head_title).text = "设置"
        // The second-line text is always empty, so each row shows only its own string.
        val rows = TextRowAdapter<String>({ it }, { "" })
        rows.setData(listOf("修改密码"))
        // Any tapped row opens SetPasswordActivity; the list has just one.
        rows.setOnItemClickListener { startActivity(SetPasswordActivity::class.java, Intent().putExtra("type", "change")) }
        val list = findViewById<RecyclerView>(R.id.rv_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = rows
        val logout = findViewById<TextView>(R.id.tv_list_bottom)
        logout.visibility = View.VISIBLE
        logout.text = "退出登录"
        logout.setOnClickListener {
            getPrefs().edit().remove("token").remove("USER_ID").remove("USER_PHONE").remove("USER_NAME").remove("USER_LOGO").apply()
            // apply writes the prefs asynchronously, while the in-memory token is reset separately
            // and right away.
            TokenHolder.setToken("")
            showToast("已退出登录")
            // Finishing after the toast returns to the screen below; nothing else is closed.
            finish()
        }
    }
}
