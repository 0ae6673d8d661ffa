package co.dalreren.native_

import host.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

class LoginTest : AppTest() {
    private fun loginScreen() = launch().also { it.waitFor("حسابي"); it.exec("tap حسابي"); it.exec("wait 0.5"); it.waitFor("دخول بالبريد") }

    @Test fun signUpLandsOnTheTabsAndTheNextStartRestoresIt() {
        val d = loginScreen()
        d.exec("tap \"ليس لديك حساب؟ سجّل الآن\"")
        d.exec("type الاسم سارة")
        d.exec("type \"البريد الإلكتروني\" sara@example.com")
        d.exec("type \"كلمة المرور\" secret12")
        d.exec("type \"تأكيد كلمة المرور\" secret12")
        d.exec("tap \"إنشاء الحساب وتفعيل التجربة\"")
        d.waitForGone("إنشاء الحساب وتفعيل التجربة")
        assertEquals("سارة", Backend.rows("profiles").first { it.optString("email") == "sara@example.com" }.optString("display_name"))
        val next = launch()
        next.exec("wait 1"); next.exec("tap حسابي")
        assertFalse(next.shows("دخول بالبريد"))
        assertNotNull(Api.uid)
    }

    @Test fun signInShowsTheServersRefusalInArabicThenSucceeds() {
        val d = loginScreen()
        d.exec("type \"البريد الإلكتروني\" user@dalreren.test")
        d.exec("type \"كلمة المرور\" wrong123")
        d.exec("tap \"دخول بالبريد\"")
        d.waitFor("البريد أو كلمة المرور غير صحيحة.")
        d.exec("type \"كلمة المرور\" user123")
        d.exec("tap \"دخول بالبريد\"")
        d.waitForGone("دخول بالبريد")
    }

    @Test fun resetAndSignUpErrorPaths() {
        val d = loginScreen()
        d.exec("tap \"نسيت كلمة المرور؟ أرسل إعادة التعيين\"")
        d.waitFor("اكتب بريدك الصحيح أولًا") // empty e-mail is refused on the form
        d.exec("type \"البريد الإلكتروني\" user@dalreren.test")
        d.exec("tap \"نسيت كلمة المرور؟ أرسل إعادة التعيين\"")
        d.waitFor("أرسلنا رابط إعادة تعيين كلمة المرور إلى بريدك.")
        d.exec("tap \"ليس لديك حساب؟ سجّل الآن\"")
        d.exec("type الاسم علي")
        d.exec("type \"البريد الإلكتروني\" not-an-address")
        d.exec("type \"كلمة المرور\" secret12")
        d.exec("type \"تأكيد كلمة المرور\" secret12")
        d.exec("tap \"إنشاء الحساب وتفعيل التجربة\"")
        d.waitFor("اكتب بريدًا إلكترونيًا صحيحًا.")
        d.exec("type \"البريد الإلكتروني\" user@dalreren.test") // already registered: the server's refusal
        d.exec("tap \"إنشاء الحساب وتفعيل التجربة\"")
        d.waitFor("هذا البريد مسجّل بالفعل")
        assertEquals(null, Api.uid)
    }
}
