/*
 * Screen that either sets a password right after login or changes an existing one, with the mode
 * taken from the "type" intent extra. initData copies that extra and, in Login mode, the token and
 * user fields the caller passed along. initView then builds the title, the old-password row and
 * the show/hide toggles from that mode. The submit button runs validateInput and, only if it
 * passes, submitPassword. That posts the form and on success either stores the carried session and
 * calls ActivityHelper.finishAll (Login) or just closes this screen.
 */
package com.example.jinhaigang.login

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.TokenHolder
import com.example.jinhaigang.common.showLoadingDialog
import com.example.jinhaigang.common.getUserPhone
import com.example.jinhaigang.common.getPrefs
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.util.ActivityHelper
import com.example.jinhaigang.util.Logger
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver

import io.reactivex.disposables.Disposable

class SetPasswordActivity : BaseActivity() {
    /**
     * Session values carried in from the login step; they stay empty unless type is "Login", and
     * they are written to preferences only after the password call succeeds.
     */
    var token = ""
        private set
    var type = ""
        private set
    var userId = ""
        private set
    var userPhone = ""
        private set
    var userName = ""
        private set
    var userLogo = ""
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_password)
        // Registers the screen with ActivityHelper, whose finishAll is called after a successful
        // Login-mode submit.
        ActivityHelper.addActivity(this)
    }

    override fun initData() {
        super.initData()
        // Any value other than "Login" selects change-password mode, where the old-password field
        // is shown and sent.
        type = intent.getStringExtra("type")
        if (type == "Login") {
            token = intent.getStringExtra("token")
            userId = intent.getStringExtra("USER_ID")
            userPhone = intent.getStringExtra("USER_PHONE")
            userName = intent.getStringExtra("USER_NAME")
            userLogo = intent.getStringExtra("USER_LOGO")
        }
    }

    /**
     * Works on the raw field text: the first password needs at least six characters and the
     * confirmation must equal it exactly, so "abc123" against "abc12" stops at the second check.
     */
    private fun validateInput(): Boolean {
        val password = findViewById<EditText>(R.id.edt_set_password_password).text.toString()
        val newPassword = findViewById<EditText>(R.id.edt_set_password_newpassword).text.toString()
        return if (password.length < 6) {
            showToast("密码不能小于8位")
            false
        } else if (newPassword != password) {
            showToast("请确认两次密码一致")
            false
        } else true
    }

    private fun submitPassword() {
        val loading = showLoadingDialog()
        val params = HashMap<String, String>()
        // Both new-password fields are trimmed before sending, so surrounding spaces do not reach
        // the server.
        params["vip_pwd"] = findViewById<EditText>(R.id.edt_set_password_password).text.toString().trim()
        params["vip_pwds"] = findViewById<EditText>(R.id.edt_set_password_newpassword).text.toString().trim()

        // Login mode has no old password, so it sends the phone from the intent, an empty
        // vip_pwd_old and pwd_type "2". Change mode sends the stored phone from getUserPhone, the
        // typed old password and pwd_type "1".
        if (type == "Login") {
            params["vip_tel"] = userPhone
            params["vip_pwd_old"] = ""
            params["pwd_type"] = "2"
        } else {
            params["vip_tel"] = getUserPhone()
            params["vip_pwd_old"] = findViewById<EditText>(R.id.edt_set_password_oldPassword).text.toString().trim()
            params["pwd_type"] = "1"
        }

        ApiClient.getInstance().post(
            "zhdl",
            "editpwd",
            params
        )
            .compose(LoadingTransformer.create(loading))
            .subscribe(object : ResultObserver<BaseResultBean<String>>(this, loading) {
                override fun onSubscribe(d: Disposable) {
                    // Keeps the subscription in the activity's disposables collection.
                    disposables.add(d)
                }

                override fun onFailure(tip: String) {
                    showToast(tip)
                }

                override fun onSuccess(s: BaseResultBean<String>) {
                    Logger.log(s.toString())
                    // Only code 200 counts as success; any other code shows the server's msg and
                    // leaves the form open for another try.
                    if (s.code == 200) {
                        if (type == "Login") {
                            // Adopts the carried token in memory and persists it with the user
                            // fields under the same keys the intent used, then calls
                            // ActivityHelper.finishAll.
                            TokenHolder.setToken(token)
                            getPrefs().edit()
                                .putString("token", token)
                                .putString("USER_ID", userId)
                                .putString("USER_PHONE", userPhone)
                                .putString("USER_NAME", userName)
                                .putString("USER_LOGO", userLogo)
                                .apply()
                            ActivityHelper.finishAll()
                        } else {
                            showToast("修改成功")
                            finish()
                        }
                    } else showToast(s.msg)
                }
            })
    }

    override fun initView() {
        findViewById<ImageView>(R.id.img_head_left).setOnClickListener { finish() }

        // Depends on type already being set by initData; Login mode hides the old-password row
        // because there is nothing to verify.
        if (type == "Login") {
            findViewById<TextView>(R.id.tv_head_title).text = "设置密码"
            findViewById<LinearLayout>(R.id.lin_set_password_oldPassword).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_head_title).text = "修改密码"
            findViewById<LinearLayout>(R.id.lin_set_password_oldPassword).visibility = View.VISIBLE
        }

        // Each eye icon owns one local flag captured by its listener, independent of the other
        // two. The first tap shows the text plainly, the next masks it again, and so on.
        var isShow = false
        findViewById<ImageView>(R.id.img_set_password_password1).setOnClickListener {
            if (isShow) {
                findViewById<EditText>(R.id.edt_set_password_oldPassword).transformationMethod =
                    PasswordTransformationMethod.getInstance()
            } else {
                findViewById<EditText>(R.id.edt_set_password_oldPassword).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
            }
            isShow = !isShow
        }

        var isShow1 = false
        findViewById<ImageView>(R.id.img_set_password_password2).setOnClickListener {
            if (isShow1) {
                findViewById<EditText>(R.id.edt_set_password_password).transformationMethod =
                    PasswordTransformationMethod.getInstance()
            } else {
                findViewById<EditText>(R.id.edt_set_password_password).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
            }
            isShow1 = !isShow1
        }

        var isShow2 = false
        findViewById<ImageView>(R.id.img_set_password_password3).setOnClickListener {
            if (isShow2) {
                findViewById<EditText>(R.id.edt_set_password_newpassword).transformationMethod =
                    PasswordTransformationMethod.getInstance()
            } else {
                findViewById<EditText>(R.id.edt_set_password_newpassword).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
            }
            isShow2 = !isShow2
        }

        findViewById<TextView>(R.id.tv_set_password_next).setOnClickListener {
            // The request is sent only when validation passes; a failed check has already shown
            // its own toast.
            if (validateInput()) {
                submitPassword()
            }
        }
    }
}
