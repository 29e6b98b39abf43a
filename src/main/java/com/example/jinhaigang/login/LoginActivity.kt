/*
 * Runs phone-number login in two modes, SMS code ("1") and password ("2"). The two tabs rewrite
 * one shared input field and set loginType, which decides whether that field's text is posted as
 * telcode or as vip_pwd. The code button posts the phone number and starts a 60-second countdown
 * only when the reply code is 200. Login checks the fields and the agreement checkbox, then posts
 * the credentials. A reply with ispwd 0 opens SetPasswordActivity; any other successful reply
 * saves the token to TokenHolder and getPrefs() and then calls ActivityHelper.finishAll(). Until
 * "isXieYi" is stored as true, onCreate and onRestart show a blocking agreement dialog.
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
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.method.TransformationMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo

import com.blankj.utilcode.util.SpanUtils
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.TokenHolder
import com.example.jinhaigang.common.applyTextStyle
import com.example.jinhaigang.common.getPrefs
import com.example.jinhaigang.common.startActivity
import com.example.jinhaigang.common.showLoadingDialog
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.model.LoginBean
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.util.ActivityHelper
import com.example.jinhaigang.util.Logger
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.dialog_protocol.view.*

/**
 * 登录界面
 */
class LoginActivity : BaseActivity() {
    // Set by startCountdown each time a code is sent so that onDestroy can cancel it; it stays
    // null until the first code has been sent.
    private var countTimer: CountDownTimer? = null
    // Posted as "logintype". The start value "1" matches the phone-style input type that onCreate
    // sets, so the screen opens in SMS mode.
    private var loginType = "1" // 1 短信登录 2 密码登录

    // Gives the anonymous ClickableSpan objects a handle to the activity, since `this` inside them
    // refers to the span.
    private val activityHolder: LoginActivity by lazy {this}

    // The "Account" file holds only the agreement flag "isXieYi". The token and user data go to
    // getPrefs() instead.
    private val prefsHolder: SharedPreferences by lazy {
        getSharedPreferences("Account", Context.MODE_PRIVATE)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        ActivityHelper.addActivity(this)
        // A missing flag reads as false, so a first launch always shows the dialog.
        if (!getAccountPrefs().getBoolean("isXieYi", false)) {
            showProtocolDialog()
        }

        // Matches the initial SMS mode. No tab click is simulated here, so hint, icon and
        // transformation keep their layout values.
        edt_login_password.inputType = EditorInfo.TYPE_CLASS_PHONE
    }

    override fun onDestroy() {
        super.onDestroy()
        countTimer?.cancel()
    }

    // Runs when the user comes back from another activity, such as the WebView opened from the
    // dialog, so the dialog returns if the user left without agreeing.
    override fun onRestart() {
        super.onRestart()
        if (!getAccountPrefs().getBoolean("isXieYi", false)) {
            showProtocolDialog()
        }
    }

    override fun setListeners() {
        img_login_back.setOnClickListener { finish() }

        // Switches to SMS mode: it shows the code button and makes the shared field a plain
        // phone-number input.
        tv_login_typePhone.setOnClickListener {
            edt_login_password.inputType = EditorInfo.TYPE_CLASS_PHONE  //设置输入类型
            tv_login_typePhone.applyTextStyle(color = R.color.yellowF1)
            tv_login_typePassWord.applyTextStyle(color = R.color.black33)
            view_login_typePhone.visibility = View.VISIBLE
            view_login_typePassWord.visibility = View.GONE
            setLoginType("1")
            tv_login_code.visibility = View.VISIBLE
            edt_login_password.hint = "请输入验证码"
            img_login_password.setImageResource(R.drawable.yzm)
            // HideReturnsTransformationMethod shows the text as typed, which undoes the masking
            // set by the password tab.
            val method: TransformationMethod = HideReturnsTransformationMethod.getInstance()
            edt_login_password.transformationMethod = method //将输入的内容原文显示
            // Puts the cursor back at the end of the current text after the transformation
            // changes, so text already typed stays editable from its end.
            edt_login_password.setSelection(edt_login_password.text.toString().length)
        }

        tv_login_typePassWord.setOnClickListener {
            // Plain text class with no password variation; the dots come only from
            // PasswordTransformationMethod below.
            edt_login_password.inputType = EditorInfo.TYPE_CLASS_TEXT
            tv_login_typePhone.applyTextStyle(color = R.color.black33)
            tv_login_typePassWord.applyTextStyle(color = R.color.yellowF1)
            view_login_typePhone.visibility = View.GONE
            view_login_typePassWord.visibility = View.VISIBLE
            setLoginType("2")
            tv_login_code.visibility = View.GONE
            edt_login_password.hint = "请输入密码"
            img_login_password.setImageResource(R.drawable.mm)
            val method: TransformationMethod = PasswordTransformationMethod.getInstance()
            edt_login_password.transformationMethod = method // 将输入的内容以黑色点显示
            edt_login_password.setSelection(edt_login_password.text.toString().length)
        }

        tv_login_register.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }

        // Only the length of the trimmed text is checked: 11 characters sends a request, and 10 or
        // 12 show a toast with no network call.
        tv_login_code.setOnClickListener {
            val phone = edt_login_phone.text.toString().trim()
            if (phone.length == 11) {
                sendVerifyCode(phone)
            } else {
                showToast("请输入正确手机号码")
            }
        }

        tv_login_login.setOnClickListener {
            if (validateInput()) {
                sendLoginRequest()
            }
        }

        // Uses getSelfActivity() because `this` inside the anonymous span would be the span, not
        // the activity.
        val agreementSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(getSelfActivity(), WebViewActivity::class.java)
                intent.putExtra("title", "用户协议")
                intent.putExtra("url", "http://app-server.example/api/Lxwm/yhxy")
                startActivity(intent)
            }

            // Draws the link in the accent color with no underline instead of the default link
            // style.
            override fun updateDrawState(paint: TextPaint) {
                paint.color = resources.getColor(R.color.yellowF1)
                paint.isUnderlineText = false//去掉下划线
            }
        }
        val privacySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(getSelfActivity(), WebViewActivity::class.java)
                intent.putExtra("title", "隐私政策")
                intent.putExtra("url", "http://app-server.example/api/Lxwm/yszc")
                startActivity(intent)
            }

            override fun updateDrawState(paint: TextPaint) {
                paint.color = resources.getColor(R.color.yellowF1)
                paint.isUnderlineText = false//去掉下划线
            }
        }

        // Each setClickSpan applies to the segment appended just before it, so only the two
        // bracketed titles can be clicked and "与" stays plain text.
        SpanUtils.with(tv_login_xieyi)
                .append("《用户协议》")
                .setClickSpan(agreementSpan)
                .append("与")
                .append("《隐私政策》")
                .setClickSpan(privacySpan)
                .create()

        tv_login_forget_pass.setOnClickListener {
            val intent = Intent(this, ChangePassActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * 请求验证码
     * @param phone String 电话号码
     */
    private fun sendVerifyCode(phone: String) {
        // The same loading dialog goes to both the transformer and the observer.
        val loading = showLoadingDialog()
        val params: MutableMap<String, String> = HashMap()
        params["phone"] = phone
        ApiClient.getInstance().post("zhdl", "logincode", params)
                .compose(LoadingTransformer.create(loading))
                .subscribe(object : ResultObserver<BaseResultBean<String>>(this, loading) {
                    override fun onSubscribe(disposable: Disposable) {
                        // The request is added to disposables together with the other
                        // subscriptions of this screen.
                        disposables.add(disposable)
                    }

                    override fun onFailure(msg: String) {
                        showToast(msg)
                    }

                    override fun onSuccess(data: BaseResultBean<String>) {
                        Logger.log(data.toString())
                        // Only code 200 starts the countdown. Any other code shows the server
                        // message and leaves the button enabled, so the user can ask again at
                        // once.
                        if (data.code == 200) {
                            startCountdown()
                            showToast("短信已发送，请注意查收")
                        } else {
                            showToast(data.msg)
                        }
                    }
                })
    }

    /**
     * 发送登录请求
     */
    private fun sendLoginRequest() {
        val loading = showLoadingDialog()
        val telcode: String
        val vip_pwd: String

        // Both keys are always sent, and the unused one is an empty string. For example, in
        // password mode telcode is "" and vip_pwd holds the typed text.
        if (loginType == "1") {
            telcode = edt_login_password.text.toString()
            vip_pwd = ""
        } else {
            telcode = ""
            vip_pwd = edt_login_password.text.toString()
        }

        val params: MutableMap<String, String> = HashMap()
        params["logintype"] = loginType
        params["telcode"] = telcode
        params["vip_pwd"] = vip_pwd
        //用户登录 获取token
        params["vip_tel"] = edt_login_phone.text.toString().trim()
        ApiClient.getInstance().post("zhdl", params)
                .compose(LoadingTransformer.create(loading))
                .subscribe(object : ResultObserver<BaseResultBean<LoginBean>>(this, loading) {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }

                    override fun onFailure(msg: String) {
                        showToast(msg)
                    }

                    override fun onSuccess(data: BaseResultBean<LoginBean>) {
                        Logger.log(data.toString())
                        if (data.code == 200) {
                            val loginBean = data.data
                            // With ispwd 0 nothing is stored here: the token and user data leave
                            // only as extras to SetPasswordActivity. NIKE_NAME and USER_NAME both
                            // carry vip_username.
                            if (loginBean.ispwd == 0) {
                                val intent = Intent()
                                intent.putExtra("type", "Login")
                                intent.putExtra("token", loginBean.token)
                                intent.putExtra("USER_ID", loginBean.vip_id)
                                intent.putExtra("USER_PHONE", loginBean.vip_tel)
                                intent.putExtra("NIKE_NAME", loginBean.vip_username)
                                intent.putExtra("USER_NAME", loginBean.vip_username)
                                intent.putExtra("USER_LOGO", loginBean.vip_userlogo)
                                startActivity(SetPasswordActivity::class.java, intent)
                            } else {
                                //登录成功
                                TokenHolder.setToken(loginBean.token)
                                //存储用户数据
                                this@LoginActivity.getPrefs()
                                    .edit().putString("token", loginBean.token)
                                .putString("USER_ID", loginBean.vip_id)
                                .putString("USER_PHONE", loginBean.vip_tel)
                                .putString("USER_NAME", loginBean.vip_username)
                                .putString("USER_LOGO", loginBean.vip_userlogo)
                                .apply()
                                // The token, ID, phone, name and logo are written with apply(), so
                                // the write to disk finishes in the background after this toast.
                                showToast("登录成功")
                                // This runs only after the token has been saved to TokenHolder and
                                // to getPrefs().
                                ActivityHelper.finishAll()
                            }
                        } else {
                            // A non-200 code shows the server message. TokenHolder and the stored
                            // prefs are not changed.
                            showToast(data.msg)
                        }
                    }
                })
    }

    // Checks run in order and stop at the first failure, so only one toast appears. For example,
    // an empty phone with an unchecked box shows only "请输入手机号码". Unlike the code button, the phone
    // length is not checked.
    private fun validateInput(): Boolean {
        if (edt_login_phone.text.toString().isEmpty()) {
            showToast("请输入手机号码")
            return false
        }

        if (edt_login_password.text.toString().isEmpty()) {
            if (loginType == "1") {
                showToast("请输入验证码")
            } else {
                showToast("请输入密码")
            }
            return false
        }

        if (!cv_login_xieyi.isChecked) {
            showToast("请勾选用户协议及隐私政策")
            return false
        }

        return true
    }

    /**
     * 开始倒计时
     */
    private fun startCountdown() {
        // The countdown lasts 60000 ms and ticks every 1000 ms. The label shows whole seconds by
        // integer division: 59400 ms left shows "已发送(59)". CountDownTimer calls onTick right after
        // start, so the button is disabled at once and stays disabled until onFinish.
        countTimer = object : CountDownTimer(60000, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                tv_login_code.isEnabled = false
                tv_login_code.text = "已发送(" + millisUntilFinished / 1000 + ")"
            }

            override fun onFinish() {
                tv_login_code.isEnabled = true
                tv_login_code.text = "重新获取验证码"
            }
        }.start()
    }

    // Public setter that the tab listeners use to switch modes; it changes only the value sent as
    // "logintype" and which parameter carries the input.
    fun setLoginType(loginType: String) {
        this.loginType = loginType
    }

    // The dialog cannot be closed with back or an outside touch, so the only ways out are the
    // link, agree or decline.
    private fun showProtocolDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_protocol, null, false)
        val dialog = AlertDialog.Builder(this@LoginActivity).setView(view).create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        view.tv_dialog_protocol_xieyi.applyTextStyle(start = "《", end = "，", color = R.color.yellowF1)
        view.tv_dialog_protocol_xieyi.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("title", "隐私政策")
            intent.putExtra("url", "http://app-server.example/api/Lxwm/yszc")
            startActivity(intent)
            // onRestart shows the dialog again on return while agreement is unset.
            dialog.dismiss()
        }
        view.btn_dialog_protocol_ty.setOnClickListener {
            // Once the flag is stored, later onCreate and onRestart calls skip the dialog.
            getAccountPrefs().edit().putBoolean("isXieYi", true).apply()
            dialog.dismiss()
        }
        view.btn_dialog_protocol_bty.setOnClickListener {
            // Declining stores nothing, so the dialog appears again the next time this activity is
            // created.
            finish()
            dialog.dismiss()
        }
    }

    // Returns the lazily opened "Account" preferences, which are read only for the agreement flag.
    private fun getAccountPrefs(): SharedPreferences {
        return prefsHolder
    }

    // Returns the activity itself through the lazy holder, for code where `this` means something
    // else.
    fun getSelfActivity(): LoginActivity {
        return activityHolder
    }
}
