/*
 * Runs the registration screen. The code button trims the phone number, requires 11 characters and
 * requests an SMS code. Only a successful reply (code 200) starts a 60-second countdown that locks
 * the button. The register button checks the form in a fixed order, posts the trimmed fields and
 * closes the screen on success. Two clickable text segments open the user agreement and the
 * privacy policy in WebViewActivity. The countdown timer and the password-visibility flag are the
 * only state kept between calls.
 */
package com.example.jinhaigang.login

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextPaint
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import com.blankj.utilcode.util.SpanUtils
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.showLoadingDialog
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.util.Logger
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : BaseActivity() {       //注册页面

    // Used inside the anonymous ClickableSpan objects, where this would mean the span and not the
    // activity.
    val self by lazy { this }
    // Set only after a successful code request. It stays null if no code was ever requested.
    private var countDownTimer: CountDownTimer? = null      //获取验证码 倒计时 定时器
    // false means the password field is masked. Only the eye icon flips it.
    private var passwordVisible = false     // 密码 是否明文可见

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further ticks from writing to the button after the activity is destroyed. The safe
        // call covers the case where no countdown was started.
        countDownTimer?.cancel()
    }

    override fun setListeners() {
        // 返回 按钮
        img_register_back.setOnClickListener { finish() }
        // 跳转到 登录 页面
        tv_register_login.setOnClickListener { finish() }
        // 获取验证码
        tv_register_getCode.setOnClickListener {
            val phone = edt_register_phone.text.toString().trim()
            // Only the length is checked after trimming the ends. For example, " 13800138000 "
            // passes, and a 10-digit entry shows the toast without sending any request.
            if (phone.length != 11) {
                showToast("请输入正确手机号码")
            } else {
                requestSmsCode(phone)
            }
        }
        // 显示密码
        img_register_password.setOnClickListener {
            // The flag holds the current state. When the password is visible it is masked again,
            // and when masked it is shown as plain text. The flag is flipped afterwards to match.
            if (passwordVisible) edt_register_password.transformationMethod = PasswordTransformationMethod.getInstance()
            else edt_register_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
            passwordVisible = !passwordVisible
        }
        // 注册
        tv_register_register.setOnClickListener {
            // validateForm shows its own toast for the first failing rule, so a failed check needs
            // no message here.
            if (validateForm()) {
                doRegister()
            }
        }

        // 用户协议及隐私政策
        val xyClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(self, WebViewActivity::class.java)
                intent.putExtra("title", "用户协议")
                intent.putExtra("url", "http://app-server.example/api/Lxwm/yhxy")
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = resources.getColor(R.color.yellowF1)
                ds.isUnderlineText = false
            }
        }
        val zcClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(self, WebViewActivity::class.java)
                intent.putExtra("title", "隐私政策")
                intent.putExtra("url", "http://app-server.example/api/Lxwm/yszc")
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = resources.getColor(R.color.yellowF1)
                ds.isUnderlineText = false
            }
        }
        // Builds the agreement line from three parts. Only the two bracketed titles carry click
        // spans, and the joining word is plain text.
        SpanUtils.with(tv_register_xieyi)
                .append("《用户协议》").setClickSpan(xyClick)
                .append("与").append("《隐私政策》").setClickSpan(zcClick)
                .create()
    }

    /**
     * 验证 注册表单 是否填写完整
     * 需要填写都有： 手机号码、验证码、密码、确认密码、门店/公司 不能为空
     *              设置密码与确认密码必须一致
     * @return true - 表单填写完整  符合条件；   false - 表单没填写
     */
    private fun validateForm(): Boolean {
        // Rules are checked top to bottom, and only the first failure is reported. This means the
        // agreement checkbox is checked before the company name, and the phone number is only
        // checked for emptiness here.
        when {
            edt_register_phone.text.toString().isEmpty() -> showToast("请输入手机号码")
            edt_register_code.text.toString().isEmpty() -> showToast("请输入验证码")
            edt_register_password.text.toString().isEmpty() -> showToast("请输入密码")
            edt_register_newPassword.text.toString().isEmpty() -> showToast("请输入确认密码")
            edt_register_password.text.toString() != edt_register_newPassword.text.toString() -> showToast("两次密码不一致")
            !cv_register_xieyi.isChecked -> showToast("请勾选用户协议及隐私政策")
            edt_register_mendian.text.toString().isEmpty() -> showToast("请输入您的公司/或门店名称")
            else -> return true
        }
        // Reached whenever any check above failed. Only the else branch returns true.
        return false
    }

    private fun doRegister() {
        // The same dialog is given to both the transformer and the observer so that both can act
        // on it.
        val dialog = showLoadingDialog()
        // The keys are the field names sent to the server. The confirm-password field is only
        // compared locally and is never sent.
        val map = HashMap<String, String>()
        map["vip_tel"] = edt_register_phone.text.toString().trim()
        map["regcode"] = edt_register_code.text.toString().trim()
        map["vip_pwd"] = edt_register_password.text.toString().trim()
        map["gsname"] = edt_register_mendian.text.toString().trim()
        ApiClient.getInstance().post("zhuce", map)
                .compose(LoadingTransformer.create(dialog))
                .subscribe(object : ResultObserver<BaseResultBean<String>>(this, dialog) {
                    override fun onSubscribe(d: Disposable) {
                        // Added to disposables so this request is tracked with the activity's
                        // other subscriptions.
                        disposables.add(d)
                    }

                    override fun onFailure(errorMessage: String) {
                        showToast(errorMessage)
                    }

                    override fun onSuccess(bean: BaseResultBean<String>) {
                        Logger.log(bean.toString())
                        // Code 200 shows the server message and closes this screen. Any other code
                        // shows the message and keeps the form filled in for another try.
                        if (bean.code == 200) {
                            showToast(bean.msg)
                            finish()
                        } else {
                            showToast(bean.msg)
                        }
                    }
                })
    }

    /**
     * 开启倒计时
     * 获取验证码 点击后 显示已发送 并 倒计时60s
     * 60s结束后 显示重新获取验证码 可再次点击，也可不点击
     */
    private fun startCountdown() {
        // Runs for 60,000 ms and ticks every 1,000 ms. The remaining time is shown in whole
        // seconds by integer division, so 59,400 ms left displays 59.
        countDownTimer = object : CountDownTimer(60 * 1000L, 1000L) {
            override fun onFinish() {
                tv_register_getCode.isEnabled = true
                tv_register_getCode.text = "重新获取验证码"
            }

            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                // The button is disabled again on every tick, which keeps it locked until onFinish
                // enables it.
                tv_register_getCode.isEnabled = false
                tv_register_getCode.text = "已发送(${millisUntilFinished / 1000})"
            }
        }.start()
    }

    // 获取验证码
    private fun requestSmsCode(phone: String) {
        // The countdown starts only from onSuccess with code 200, so a failed or rejected request
        // leaves the code button clickable at once.
        val dialog = showLoadingDialog()
        val map = HashMap<String, String>()
        map["phone"] = phone
        ApiClient.getInstance().post("zhuce", "regcode", map)
                .compose(LoadingTransformer.create(dialog))
                .subscribe(object : ResultObserver<BaseResultBean<String>>(this, dialog) {

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onFailure(errorMessage: String) {
                        showToast(errorMessage)
                    }

                    // A non-200 reply shows the server message and does not start the countdown.
                    override fun onSuccess(bean: BaseResultBean<String>) {
                        Logger.log(bean.toString())
                        if (bean.code == 200) {
                            startCountdown()
                            showToast("短信已发送，请注意查收")
                        } else showToast(bean.msg)
                    }
                })
    }
}
