/*
 * Launch screen that fades in its content, restores the cached token and decides whether the user
 * must first accept the agreement and privacy policy. The acceptance flag lives under "isXieYi" in
 * the private "Account" preferences. Without the flag a non-cancelable dialog is shown; with it
 * the SDKs and ApiClient are initialised at once. Both routes end in navigateOnAgreed, which
 * starts a two-second CountDownTimer. When the timer finishes it opens either the shop-selection
 * screen or the main screen and closes this one.
 */
package com.example.jinhaigang.login

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AlertDialog
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.SpanUtils
import com.example.jinhaigang.MainActivity
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.TokenHolder
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.common.getUserId
import com.example.jinhaigang.home.activity.SelectShopActivity
import com.example.jinhaigang.util.net.ApiClient
import com.mob.MobSDK
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.QbSdk

import java.util.HashMap

class SplashActivity : BaseActivity() {
    /**
     * Lazy because getSharedPreferences needs the activity's Context, which is not ready while
     * property initialisers run during construction; the file is opened on first use instead.
     */
    private val accountPrefer: Lazy<SharedPreferences> = lazy { getSharedPreferences("Account", Context.MODE_PRIVATE) }

    /**
     * Holds this same activity; getInstance serves as the Intent context inside the click spans,
     * where a bare this would mean the span.
     */
    private val instance: Lazy<SplashActivity> = lazy { this }

    /**
     * Kept so onDestroy can cancel a countdown that has not finished yet.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    /**
     * Only starts the countdown; navigation itself happens in the timer's onFinish.
     */
    @SuppressLint("CheckResult")
    fun navigateNext() {
            // 2秒后跳转
            startCountdown()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Without this cancel, onFinish could still start the next screen after the splash has
        // been destroyed.
        countDownTimer?.cancel()
    }
    override fun initView() {
        // Fades from 30% to full opacity over 2500 ms, so the 2000 ms countdown navigates away
        // about half a second before the fade ends.
        val alphaAnim = AlphaAnimation(0.3f, 1.0f)
        alphaAnim.duration = 2500
        findViewById<LinearLayout>(R.id.lin_splash_root).startAnimation(alphaAnim)


        //加载缓存的token
        TokenHolder.setToken(getToken())
        // Defaults to false, so a first launch or cleared app data always shows the protocol
        // dialog.
        val hasAgreed = getAccountPrefer().getBoolean("isXieYi", false)
        if (!hasAgreed) {
            showProtocolDialog()
        } else {
            // Runs the same setup steps as the agree button, straight away, for users who accepted
            // on an earlier launch.
            initTbsSettings()
            MobSDK.submitPolicyGrantResult(true, null)
            CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", true)
            ApiClient.getInstance().init(applicationContext)
            navigateOnAgreed()
        }

    }


    private fun startCountdown() {
        // 2秒后跳转
        countDownTimer = object : CountDownTimer(2000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                val intent = Intent()
                // Re-reads the stored token at navigation time and overwrites TokenHolder only
                // when it is non-empty.
                val token = getToken()
                if (token.isNotEmpty()) {
                    TokenHolder.setToken(getToken())
                }
                // 为空时跳转到选择门店页
                val userId = getUserId(this@SplashActivity)
                // A null or empty saved user id sends the user to SelectShopActivity tagged with
                // type "splash"; any saved id goes straight to MainActivity.
                if (userId.isNullOrEmpty()) {
                    intent.setClass(this@SplashActivity, SelectShopActivity::class.java)
                    intent.putExtra("type", "splash")
                } else {
                    intent.setClass(this@SplashActivity, MainActivity::class.java)
                }
                startActivity(intent)
                // Finishing removes the splash, so pressing back on the next screen does not
                // return here.
                finish()
            }
        }.start()
    }

    /**
     * Single entry point for both the agreed-before path and the agree button.
     */
    private fun navigateOnAgreed() {
        navigateNext()
    }

    private fun initTbsSettings() {
        val map = HashMap<String, Any>()
        // Turns on both TBS loader options in one map handed to QbSdk.initTbsSettings.
        map["use_speedy_classloader"] = true
        map["use_dexloader_service"] = true
        QbSdk.initTbsSettings(map)
    }


    /**
     * 展示弹窗
     *
     */
    private fun showProtocolDialog() {
        // Inflated without a parent because the AlertDialog takes it as its whole content view.
        val inflate = LayoutInflater.from(this).inflate(R.layout.dialog_protocol, null, false)
        //定义一个对话框对象
        val alertDialog = AlertDialog.Builder(this)
                .setView(inflate)
                .create()
        //提示框不可返回
        alertDialog.setCancelable(false)
        //提示框其他地方不可点击
        alertDialog.setCanceledOnTouchOutside(false)
        //显示提示框
        alertDialog.show()

        // Five spans in all, each drawn in yellowF1 without underline. The first opens
        // WebViewActivity with the agreement title and url; the other four carry the same
        // privacy-policy title and url.
        val normalSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@SplashActivity.getInstance(), WebViewActivity::class.java)
                intent.putExtra("title", "用户协议")
                intent.putExtra("url", "http://portal.example/api/Lxwm/yhxy")
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = resources.getColor(R.color.yellowF1)
                ds.isUnderlineText = false
            }
        }
        val normalSpan1 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@SplashActivity.getInstance(), WebViewActivity::class.java)
                intent.putExtra("title", "隐私政策")
                intent.putExtra("url", "http://portal.example/api/Lxwm/yszc")
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = resources.getColor(R.color.yellowF1)
                ds.isUnderlineText = false
            }
        }
        val normalSpan2 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@SplashActivity.getInstance(), WebViewActivity::class.java)
                intent.putExtra("title", "隐私政策")
                intent.putExtra("url", "http://portal.example/api/Lxwm/yszc")
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = resources.getColor(R.color.yellowF1)
                ds.isUnderlineText = false
            }
        }
        val normalSpan3 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@SplashActivity.getInstance(), WebViewActivity::class.java)
                intent.putExtra("title", "隐私政策")
                intent.putExtra("url", "http://portal.example/api/Lxwm/yszc")
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = resources.getColor(R.color.yellowF1)
                ds.isUnderlineText = false
            }
        }
        val normalSpan4 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@SplashActivity.getInstance(), WebViewActivity::class.java)
                intent.putExtra("title", "隐私政策")
                intent.putExtra("url", "http://portal.example/api/Lxwm/yszc")
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = resources.getColor(R.color.yellowF1)
                ds.isUnderlineText = false
            }
        }

        // SpanUtils applies each setClickSpan to the segment appended just before it, so every
        // call must directly follow its bracketed title.
        val builder = SpanUtils.with(inflate.findViewById<TextView>(R.id.tv_dialog_protocol_xieyi))
        builder.appendLine("温馨提示")
        builder.append("    感谢您使用云杉商城！我们非常重视您的个人信息和隐私保护，我们将通过")

        builder.append("《用户协议》")
        builder.setClickSpan(normalSpan)

        builder.append("和")
        builder.append("《隐私政策》")
        builder.setClickSpan(normalSpan1)

        builder.appendLine("帮助您了解我们如何收集、处理个人信息。")

        builder.append("    在您充分阅读")
        builder.append("《隐私政策》")
        builder.setClickSpan(normalSpan2)

        builder.append("并同意授权后，我们将授权通话状态和移动网络信息、设备属性信息（IMEI、设备MAC地址、应用安装列表），以保障APP正常数据统计和安全风控。您可以通过查看完整的")
        builder.append("《隐私政策》")
        builder.setClickSpan(normalSpan3)
        builder.appendLine("了解更多我们收集、使用、存储信息情况以及对信息的保护措施。")

        builder.append("    在使用APP之前请您充分阅读")
        builder.append("《隐私政策》")
        builder.setClickSpan(normalSpan4)
        builder.append("并理解以上内容，点击同意则表示您接受接受上述协议及约定。")

        // Builds the styled text and sets it on the TextView passed to with().
        builder.create()
        //同意
        inflate.findViewById<TextView>(R.id.btn_dialog_protocol_ty).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The flag is saved first so the next launch takes the agreed path; then the same
                // SDK and ApiClient setup runs before navigation.
                getAccountPrefer().edit().putBoolean("isXieYi", true).apply()
                initTbsSettings()
                MobSDK.submitPolicyGrantResult(true, null)
                CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", true)
                alertDialog.dismiss()
                ApiClient.getInstance().init(applicationContext)
                navigateOnAgreed()
            }
        })
        //不同意
        inflate.findViewById<TextView>(R.id.btn_dialog_protocol_bty).setOnClickListener(ExitClickListener)
    }

    /**
     * Both accessors read through their lazy holders, so the preferences file is opened only on
     * the first call.
     */
    private fun getAccountPrefer(): SharedPreferences = accountPrefer.value
    fun getInstance(): SplashActivity = instance.value
}
