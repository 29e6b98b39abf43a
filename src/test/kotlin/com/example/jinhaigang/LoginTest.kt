/*
 * Checks SMS and password login, registration, setting, changing and resetting a password through
 * the login screens. Each form is checked in a fixed order, with one toast per missing or wrong
 * field. The codes come from server.codeFor, so the right code is known. Only a completed login or
 * first password stores the session token and the phone, and the later logins prove that new
 * passwords took effect.
 */
package com.example.jinhaigang

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.example.jinhaigang.common.getPrefs
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.login.ChangePassActivity
import com.example.jinhaigang.login.LoginActivity
import com.example.jinhaigang.login.RegisterActivity
import com.example.jinhaigang.login.SetPasswordActivity
import com.example.jinhaigang.login.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Login, register, set and change a password, forgot password. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : StubTest() {

    /**
     * Stores consent so the login screen opens without its agreement dialog.
     */
    private fun agreed() = app.getSharedPreferences("Account", Context.MODE_PRIVATE).edit().putBoolean("isXieYi", true).apply()

    @Test
    fun smsLoginOfANewPhoneSetsAFirstPasswordBeforeTheSessionIsStored() {
        agreed()
        val login = start(LoginActivity::class.java)
        login.type(R.id.edt_login_phone, "13711112222")
        login.click(R.id.tv_login_code)
        assertEquals("短信已发送，请注意查收", toast())
        // The countdown starts at 60, and the first tick may already have passed, so 59 is
        // accepted too.
        assertTrue(login.text(R.id.tv_login_code) in listOf("已发送(60)", "已发送(59)"))
        assertFalse(login.findViewById<View>(R.id.tv_login_code).isEnabled)
        // In SMS mode the password field takes the code sent to this phone.
        login.type(R.id.edt_login_password, server.codeFor("13711112222")!!)
        login.findViewById<CheckBox>(R.id.cv_login_xieyi).isChecked = true
        login.click(R.id.tv_login_login)
        // A phone with no account goes to set a first password. The token stays empty and the
        // old-password row is hidden until that password is saved.
        val set = next(login, SetPasswordActivity::class.java)
        assertEquals("", app.getToken())
        assertEquals("设置密码", set.text(R.id.tv_head_title))
        assertEquals(View.GONE, set.findViewById<View>(R.id.lin_set_password_oldPassword).visibility)
        set.type(R.id.edt_set_password_password, "abcdef")
        set.type(R.id.edt_set_password_newpassword, "abcdef")
        // Saving stores the token and the phone and finishes both screens. A normal login
        // afterwards succeeds.
        set.click(R.id.tv_set_password_next)
        assertTrue(app.getToken().isNotEmpty())
        assertEquals("13711112222", app.getPrefs().getString("USER_PHONE", ""))
        assertTrue(set.isFinishing)
        assertTrue(login.isFinishing)
        assertTrue(login().isFinishing)
    }

    @Test
    fun theCodeCountdownEndsWithARetryLabel() {
        agreed()
        val login = start(LoginActivity::class.java)
        // A seven-digit number is refused before any code is sent.
        login.type(R.id.edt_login_phone, "1371111")
        login.click(R.id.tv_login_code)
        assertEquals("请输入正确手机号码", toast())
        login.type(R.id.edt_login_phone, "13711112222")
        login.click(R.id.tv_login_code)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // the label shows whole seconds left, whichever side of the 30 s tick the clock stands
        assertTrue(login.text(R.id.tv_login_code) in listOf("已发送(30)", "已发送(29)"))
        // After 60 s in all, the label reads the retry text and the button works again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("重新获取验证码", login.text(R.id.tv_login_code))
        assertTrue(login.findViewById<View>(R.id.tv_login_code).isEnabled)
    }

    @Test
    fun passwordLoginStoresTheSessionAndTheMeTabShowsTheUser() {
        chooseShop()
        // The default login stores phone 13800000000, and the me tab then shows that account's
        // name.
        val login = login()
        assertEquals("登录成功", toast())
        assertTrue(login.isFinishing)
        assertEquals("13800000000", app.getPrefs().getString("USER_PHONE", ""))
        val main = start(MainActivity::class.java)
        main.click(R.id.lin_main_personal)
        assertEquals("示例便利店", main.text(R.id.tv_personal_name))
    }

    @Test
    fun loginChecksPhoneThenSecretThenAgreementAndTheStubRefusesAWrongPassword() {
        agreed()
        val login = start(LoginActivity::class.java)
        // The checks run phone, then code, then password (after switching modes, which also
        // changes the hint), then agreement. Only after these does the server refuse "wrong1",
        // which leaves the token empty and the screen open.
        login.click(R.id.tv_login_login)
        assertEquals("请输入手机号码", toast())
        login.type(R.id.edt_login_phone, "13800000000")
        login.click(R.id.tv_login_login)
        assertEquals("请输入验证码", toast())
        login.click(R.id.tv_login_typePassWord)
        assertEquals("请输入密码", login.findViewById<TextView>(R.id.edt_login_password).hint)
        login.click(R.id.tv_login_login)
        assertEquals("请输入密码", toast())
        login.type(R.id.edt_login_password, "wrong1")
        login.click(R.id.tv_login_login)
        assertEquals("请勾选用户协议及隐私政策", toast())
        login.findViewById<CheckBox>(R.id.cv_login_xieyi).isChecked = true
        login.click(R.id.tv_login_login)
        assertEquals("手机号或密码错误", toast())
        assertEquals("", app.getToken())
        assertFalse(login.isFinishing)
    }

    @Test
    fun theAgreementDialogShowsUntilAgreedAndTheLinksOpenTheirPages() {
        // Without stored consent the login screen shows the agreement dialog. After agreeing, its
        // second link opens the 隐私政策 page.
        val login = start(LoginActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btn_dialog_protocol_ty).performClick()
        assertTrue(app.getSharedPreferences("Account", Context.MODE_PRIVATE).getBoolean("isXieYi", false))
        val links = login.findViewById<TextView>(R.id.tv_login_xieyi)
        val spans = (links.text as Spanned).getSpans(0, links.text.length, ClickableSpan::class.java)
        spans[1].onClick(links)
        assertEquals("隐私政策", next(login, WebViewActivity::class.java).text(R.id.tv_head_title))
    }

    @Test
    fun registerChecksTheFormInOrderThenTheNewAccountLogsIn() {
        // The checks run code, confirm password, match, agreement, then shop name. The placeholder
        // code "000000" is then refused by the server and the screen stays. The real code
        // registers the account, and it logs in with "abcdef".
        val register = start(RegisterActivity::class.java)
        register.type(R.id.edt_register_phone, "13622223333")
        register.click(R.id.tv_register_getCode)
        assertEquals("短信已发送，请注意查收", toast())
        register.click(R.id.tv_register_register)
        assertEquals("请输入验证码", toast())
        register.type(R.id.edt_register_code, "000000")
        register.type(R.id.edt_register_password, "abcdef")
        register.click(R.id.tv_register_register)
        assertEquals("请输入确认密码", toast())
        register.type(R.id.edt_register_newPassword, "abcdeg")
        register.click(R.id.tv_register_register)
        assertEquals("两次密码不一致", toast())
        register.type(R.id.edt_register_newPassword, "abcdef")
        register.click(R.id.tv_register_register)
        assertEquals("请勾选用户协议及隐私政策", toast())
        register.findViewById<CheckBox>(R.id.cv_register_xieyi).isChecked = true
        register.click(R.id.tv_register_register)
        assertEquals("请输入您的公司/或门店名称", toast())
        register.type(R.id.edt_register_mendian, "新开小店")
        register.click(R.id.tv_register_register)
        assertEquals("验证码错误", toast())
        assertFalse(register.isFinishing)
        register.type(R.id.edt_register_code, server.codeFor("13622223333")!!)
        register.click(R.id.tv_register_register)
        assertEquals("注册成功", toast())
        assertTrue(register.isFinishing)
        assertTrue(login("13622223333", "abcdef").isFinishing)
    }

    @Test
    fun changingThePasswordChecksLengthMatchAndTheOldOne() {
        login()
        // Type "change" titles the screen 修改密码 and needs the old password. "abc" fails the length
        // check, then a mismatch fails, and old "000000" is refused. Old "123456" succeeds, and
        // the new "654321" then logs in.
        val set = start(SetPasswordActivity::class.java, Intent().putExtra("type", "change"))
        assertEquals("修改密码", set.text(R.id.tv_head_title))
        set.type(R.id.edt_set_password_password, "abc")
        set.click(R.id.tv_set_password_next)
        assertEquals("密码不能小于8位", toast())
        set.type(R.id.edt_set_password_password, "654321")
        set.type(R.id.edt_set_password_newpassword, "654320")
        set.click(R.id.tv_set_password_next)
        assertEquals("请确认两次密码一致", toast())
        set.type(R.id.edt_set_password_newpassword, "654321")
        set.type(R.id.edt_set_password_oldPassword, "000000")
        set.click(R.id.tv_set_password_next)
        assertEquals("原密码错误", toast())
        set.type(R.id.edt_set_password_oldPassword, "123456")
        set.click(R.id.tv_set_password_next)
        assertEquals("修改成功", toast())
        assertTrue(set.isFinishing)
        assertTrue(login("13800000000", "654321").isFinishing)
    }

    @Test
    fun forgotPasswordSetsANewOneWithTheSmsCode() {
        agreed()
        val login = start(LoginActivity::class.java)
        // The forgot link opens the reset screen. Phone, SMS code and a matching new password
        // reset the account, and "newpass" then logs in.
        login.click(R.id.tv_login_forget_pass)
        val reset = next(login, ChangePassActivity::class.java)
        reset.type(R.id.edt_change_pass_phone, "13800000000")
        reset.click(R.id.tv_change_pass_getCode)
        reset.type(R.id.edt_change_pass_code, server.codeFor("13800000000")!!)
        reset.type(R.id.edt_change_pass_password, "newpass")
        reset.type(R.id.edt_change_pass_newPassword, "newpass")
        reset.click(R.id.tv_change_pass_submit)
        assertEquals("密码已重置，请登录", toast())
        assertTrue(reset.isFinishing)
        assertTrue(login("13800000000", "newpass").isFinishing)
    }
}
