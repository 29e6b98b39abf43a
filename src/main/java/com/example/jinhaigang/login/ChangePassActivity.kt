/*
 * Resets a forgotten password in two steps. getCode checks the phone number and asks the server to
 * text a code. submit then checks the form and sends the phone, code and new password. Both steps
 * go through post, which runs onDone only on code 200 and otherwise shows the server's message. A
 * successful code request starts a 60-second countdown that disables the code button, and
 * onDestroy cancels the countdown.
 */
package com.example.jinhaigang.login

import android.os.Bundle
import android.os.CountDownTimer
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.send
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.util.net.ApiClient

/** Forgot password: a code sent to the phone sets a new password. */
class ChangePassActivity : BaseActivity() {
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pass)
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    /**
     * Every field is read trimmed, so spaces around a password are dropped before it is checked
     * and sent.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    override fun initView() {
        findViewById<ImageView>(R.id.img_head_left).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_head_title).text = "忘记密码"
        findViewById<TextView>(R.id.tv_change_pass_getCode).setOnClickListener {
            val phone = text(R.id.edt_change_pass_phone)
            // Only the length is checked, so any 11-character entry is accepted.
            if (phone.length != 11) showToast("请输入正确手机号码")
            else post("logincode", mapOf("phone" to phone)) {
                startCountdown()
                showToast("短信已发送，请注意查收")
            }
        }
        findViewById<TextView>(R.id.tv_change_pass_submit).setOnClickListener {
            val password = text(R.id.edt_change_pass_password)
            // The checks run in order and only the first failure is reported. A 5-character
            // password gets the length message even if the two entries also differ.
            when {
                text(R.id.edt_change_pass_phone).isEmpty() -> showToast("请输入手机号码")
                text(R.id.edt_change_pass_code).isEmpty() -> showToast("请输入验证码")
                password.length < 6 -> showToast("密码不能小于6位")
                password != text(R.id.edt_change_pass_newPassword) -> showToast("请确认两次密码一致")
                else -> post("forgetpwd", mapOf("vip_tel" to text(R.id.edt_change_pass_phone),
                    "telcode" to text(R.id.edt_change_pass_code), "vip_pwd" to password)) {
                    showToast("密码已重置，请登录")
                    finish()
                }
            }
        }
    }

    private fun post(action: String, params: Map<String, String>, onDone: () -> Unit) {
        send(ApiClient.getInstance().post("zhdl", action, params)) { t ->
            if (t.code == 200) onDone() else showToast(t.msg)
        }
    }

    private fun startCountdown() {
        val code = findViewById<TextView>(R.id.tv_change_pass_getCode)
        // Ticks every second for 60 seconds. The label shows the whole seconds left, so 30500 ms
        // remaining shows 30.
        countDownTimer = object : CountDownTimer(60 * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                code.isEnabled = false
                code.text = "已发送(${millisUntilFinished / 1000})"
            }

            override fun onFinish() {
                code.isEnabled = true
                code.text = "重新获取验证码"
            }
        }.start()
    }
}
