/*
 * Exercises the rewards wallet end to end. Each test seeds a profile or wallet through the Backend
 * and RewardsHost test hosts, then signs in and taps through the account screen. It then checks
 * both the balance line on screen and the stored wallet, profile or Plan state. The cases are the
 * daily claim and its streak, server refusals, plan items, the invite code and unlocking a Studio
 * background.
 */
package co.dalreren.native_

import host.Backend
import host.Driver
import host.RewardsHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneOffset

class RewardsTest : StudioBase() {
    private val user = "00000000-0000-4000-8000-000000000002"
    private val admin = "00000000-0000-4000-8000-000000000001"

    private fun signIn(email: String = "user@dalreren.test", pw: String = "user123", d: Driver = launch()): Driver {
        d.signIn(email, pw)
        d.waitFor("🎁 المكافآت"); d.exec("wait 1")
        return d
    }

    private fun balance(uid: String = user) = RewardsHost.wallet(uid).optInt("balance")
    /**
     * The balance line exactly as drawn: each U+200E mark keeps its number left-to-right inside
     * the Arabic text, and two spaces stand on each side of the bullet, e.g. points(10, 1) after a
     * first claim.
     */
    private fun points(n: Int, streak: Int) = "رصيدك: \u200E$n نقطة  •  أيام متتالية: \u200E$streak"
    /** Another tab and back: the account screen loads again. */
    private fun reopen(d: Driver) { d.exec("tap الرئيسية"); d.exec("wait 0.5"); d.exec("tap حسابي"); d.exec("wait 1") }
    /**
     * Every purchase opens a confirmation dialog, so buy waits for it before confirming; the item
     * label must match the button text exactly.
     */
    private fun buy(d: Driver, item: String) { d.exec("tap \"$item\""); d.waitFor("تأكيد الشراء"); d.exec("tap تأكيد") }

    /**
     * The first sign-in claims 10 points. A second launch the same day shows the same total and no
     * claim message, and spending the 10 leaves 0 and one extra credit on the profile.
     */
    @Test fun dailyClaimCountsOnceADayAndAnItemTheBalanceCoversIsApplied() {
        val d = signIn()
        d.waitFor("+10 نقطة لتسجيل اليوم"); d.waitFor(points(10, 1))
        val again = launch() // the same day, another start
        again.exec("tap حسابي"); again.waitFor(points(10, 1)); again.exec("wait 1")
        assertFalse(again.shows("نقطة لتسجيل اليوم"))
        buy(again, "فيديو إضافي (10 نقطة) • يزيد اليوم")
        again.waitFor("تم: أُضيف 1 فيديو إلى رصيدك"); again.waitFor(points(0, 1))
        assertEquals(1, Backend.profile(user)!!.optInt("extra_credits"))
        reopen(again)
        again.waitFor("رصيد إضافي") // the plan card
    }

    /**
     * Yesterday is seeded as the sixth day in a row, so today's claim makes seven and gives a free
     * user the trial. The admin's last claim is two days back, so its streak restarts at 1.
     */
    @Test fun streakGrowsDayByDayAndTheSeventhDayLendsAPlanlessUserTheTrial() {
        Backend.profile(user)!!.put("plan", "free")
        RewardsHost.wallet(user).put("streak", 6).put("last_claim", LocalDate.now(ZoneOffset.UTC).minusDays(1).toString())
        val d = signIn()
        d.waitFor("+10 نقطة لتسجيل اليوم • حصلت على باقة تجربة مؤقتة"); d.waitFor(points(10, 7)); d.exec("wait 0.5")
        assertEquals("trial", Plan.curKey)
        RewardsHost.wallet(admin).put("streak", 6).put("last_claim", LocalDate.now(ZoneOffset.UTC).minusDays(2).toString())
        d.exec("tap \"تسجيل الخروج\""); signIn("admin@dalreren.test", "admin123", d)
        d.waitFor(points(10, 1)) // a day missed starts the streak again
    }

    /**
     * The balance is cut to 5 only after the dialog opens, so the shortfall is found by the
     * purchase request itself; later refusals leave the 100 untouched.
     */
    @Test fun aShortBalanceOrAnItemAlreadyHadShowsTheServersRefusal() {
        Backend.profile(user)!!.put("plan", "basic")
        val d = signIn()
        d.waitFor(points(10, 1))
        d.exec("tap \"فيديو إضافي (10 نقطة) • يزيد اليوم\""); d.waitFor("تأكيد الشراء")
        RewardsHost.wallet(user).put("balance", 5) // spent meanwhile on another device
        d.exec("tap تأكيد"); d.waitFor("نقاطك لا تكفي.")
        assertEquals(0, Backend.profile(user)!!.optInt("extra_credits"))
        RewardsHost.wallet(user).put("balance", 100)
        reopen(d); d.waitFor(points(100, 1))
        buy(d, "الخطوط المميزة (40 نقطة)") // the basic plan has the premium fonts
        d.waitFor("مفتوحة بالفعل.")
        buy(d, "باقة التجربة ليوم (30 نقطة) • يرفع الباقة مؤقتًا") // for users without a plan
        d.waitFor("غير متاحة الآن")
        assertEquals(100, balance())
    }

    /**
     * 120 seeded plus 10 claimed gives 130, then the trial costs 30 (100) and the pass 40 (60).
     * The expected expiry is UTC midnight eight days on: the trial's end of today plus 7.
     */
    @Test fun planItemsLiftAFreeUserForTheDayGiveAPassAndExtendThePlan() {
        Backend.profile(user)!!.put("plan", "free")
        RewardsHost.wallet(user).put("balance", 120)
        val d = signIn()
        d.waitFor(points(130, 1))
        buy(d, "باقة التجربة ليوم (30 نقطة) • يرفع الباقة مؤقتًا")
        d.waitFor("رُفعت باقتك مؤقتًا حتى آخر اليوم."); d.waitFor(points(100, 1)); d.exec("wait 0.5")
        assertEquals("trial", Plan.curKey)
        buy(d, "الخطوط المميزة (40 نقطة)") // a pass: the feature for 3 days
        d.waitFor("تم: الخطوط المميزة لمدة 3 أيام"); d.waitFor(points(60, 1)); d.exec("wait 0.5")
        assertTrue("premium_fonts" in Plan.features!!)
        buy(d, "أسبوع إضافي لخطتك (60 نقطة) • يمدّد خطتك الحالية")
        d.waitFor("مددت خطتك (trial) +7 يوم.")
        assertEquals(LocalDate.now(ZoneOffset.UTC).plusDays(8).atStartOfDay().toInstant(ZoneOffset.UTC).toString(),
            Backend.profile(user)!!.getString("plan_expires_at"))
    }

    /**
     * A padded, lowercased copy of the code is accepted, so case and surrounding spaces do not
     * matter. Its own owner, an unknown code and a second use are all refused.
     */
    @Test fun aFriendRedeemsTheInviteCodeOnce() {
        val d = signIn()
        d.exec("tap \"🤲 انسخ رابط دعوة الأصدقاء\""); d.waitFor("رابط دعوتك جاهز") // the code is made off the main thread
        val code = Backend.rows("referral_codes").single().getString("code")
        d.waitFor("رابط دعوتك جاهز:\nhttps://app.example/welcome?ref=$code")
        fun redeem(c: String, answer: String) {
            d.exec("type \"رمز صديق دعاك؟\" \"$c\""); d.exec("tap \"تطبيق رمز الدعوة\""); d.waitFor(answer)
            reopen(d); d.waitFor("🎁 المكافآت") // clears the message
        }
        redeem(code, "تعذر تنفيذ الطلب. حاول لاحقًا.") // one's own code
        d.exec("tap \"تسجيل الخروج\""); signIn("admin@dalreren.test", "admin123", d)
        redeem("ZZZZZZ", "تعذر تنفيذ الطلب. حاول لاحقًا.")
        redeem(" ${code.lowercase()} ", "تم تسجيل دعوتك، أهلاً بك!")
        redeem(code, "تعذر تنفيذ الطلب. حاول لاحقًا.") // once
    }

    /**
     * 20 seeded plus 10 claimed gives 30, and the first unlock leaves 10, so the second is refused
     * and only the first id is unlocked.
     */
    @Test fun aLockedStudioBackgroundIsUnlockedWithPointsForGood() {
        RewardsHost.wallet(user).put("balance", 20)
        // The fragment after # keeps the two rows' paths distinct while both name the same file.
        val ids = listOf("سحاب", "نجوم").map { t ->
            Backend.insertRow("assets", JSONObject().put("kind", "background_video").put("title", t).put("is_public", true)
                .put("path", "https://localhost/storage/v1/object/public/assets/bg/waves.mp4#$t").put("required_feature", "premium_backgrounds")).getString("id")
        }
        val d = signIn(); d.waitFor(points(30, 1))
        d.studio(); d.studioTab("الخلفية")
        d.exec("tap \"🔒 سحاب\""); d.exec("tap \"افتح هذه الخلفية بنقاطك\""); d.waitFor("تم فتح الخلفية"); d.waitFor("🎬 سحاب")
        assertEquals(10, balance())
        d.exec("tap \"🔒 نجوم\""); d.exec("tap \"افتح هذه الخلفية بنقاطك\""); d.exec("wait 1") // 20 points needed: refused
        assertTrue(d.shows("🔒 نجوم"))
        assertEquals(listOf(ids[0]), Plan.unlocked.toList())
        assertEquals(10, balance())
    }
}
