/*
 * Robolectric tests that launch MainActivity and drive it the way a user would: they read visible
 * texts, find views by their text or hint, click them, and use waitFor where the result arrives
 * later. Each test then checks the shared ClientState, the stored AppSettings, or the activities,
 * permissions and services the screen started. ClientState and OpenPlatforms.state are
 * process-wide, so reset puts both back after every test and no test sees another test's account,
 * capture claim or platform set.
 */
package com.dormelin.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * An identity token for claimCapture, updateCapture and releaseCapture; reset releases the
     * same object.
     */
    private val owner = Any()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun root(activity: Activity) = activity.window.decorView

    @After
    fun reset() {
        // Releases the claim taken by the advice test, clears the session, and withdraws the
        // offered server set before applying it unlocked.
        ClientState.releaseCapture(owner)
        ClientState.update { ClientSnapshot() }
        OpenPlatforms.state.offer(null)
        OpenPlatforms.state.apply(false)
    }

    @Test
    fun mainScreenShowsHeaderSignInLobbyPanelAndLogReport() {
        val shown = texts(root(launch()))
        // A fresh launch with no open platforms shows the header, the capture and permission
        // status, sign-in, the empty lobby, advice, start and the log report.
        for (text in listOf("SL Vision", "未录屏", "缺悬浮窗权限", "登录", "选择游戏", "暂无开放的游戏",
                "建议档位", "开始录屏", "日志上报")) {
            assertTrue("$text in $shown", text in shown)
        }
    }

    @Test
    fun signInIsEnabledByTheFieldsAndFailsInsideTheAccountHandling() {
        val activity = launch()
        val send = find(root(activity), "发送验证码")
        val login = find(root(activity), "登录")
        // The send-code button needs only the email field; login also needs the code.
        assertFalse(send.isEnabled)
        field(root(activity), "邮箱").setText("user@example.com")
        assertTrue(send.isEnabled)
        assertFalse(login.isEnabled)
        field(root(activity), "验证码").setText("123456")
        assertTrue(login.isEnabled)
        login.performClick()
        // The blank account address stops the call; the page shows its own failure text.
        waitFor { "账号服务暂不可用，请稍后重试" in texts(root(activity)) }
        assertNull(ClientState.value.v8Token)
    }

    @Test
    fun signedInProfileWarnsBeforeExpiryAndSignOutClearsTheAccount() {
        val settings = AppSettings(app)
        settings.accountName = "user@example.com"
        settings.gas = 1200
        // The expiry is 299 seconds away, which the profile is expected to show as 5 minutes.
        ClientState.update { it.copy(v8Token = "token", v8Expiry = System.currentTimeMillis() + 5 * 60_000 - 1000) }
        val activity = launch()
        val shown = texts(root(activity))
        assertTrue("user@example.com" in shown)
        // The stored value of 1200 is expected with a grouping separator.
        assertTrue("算力 1,200" in shown)
        assertTrue("5 分钟到期，建议现在重新登录" in shown)
        find(root(activity), "退出登录").performClick()
        assertNull(ClientState.value.v8Token)
        // Signing out clears the stored account name and marks the balance as unknown, as well as
        // dropping the token.
        assertEquals("", settings.accountName)
        assertFalse(settings.gasKnown)
        assertTrue("已退出登录" in texts(root(activity)))
    }

    @Test
    fun anOpenedPlatformListsTheGameAndOpensItsMultiplierTable() {
        OpenPlatforms.state.offer(setOf("aa"))
        // Applying unlocked moves the offered set into the applied one before the activity is
        // created.
        OpenPlatforms.state.apply(false)
        val activity = launch()
        find(root(activity), "AaPoker").performClick()
        val settings = AppSettings(app)
        // The game click stores HOLDEM, the platform and a last-played mark.
        assertEquals(GameBusiness.HOLDEM, settings.lastGame)
        assertEquals("aa", settings.platform)
        assertTrue("上次" in texts(root(activity)))
        // The row text joins the table name with its not-yet-set value; clicking it opens
        // AaMultiplierTableDialog.
        find(root(activity), "AA翻倍倍率表=未设置").performClick()
        assertTrue(ShadowDialog.getLatestDialog() is AaMultiplierTableDialog)
    }

    @Test
    fun adviceModelChangeReachesTheRunningCapture() {
        // A running HOLDEM capture must be claimed before launch for the advice change to be sent
        // to CaptureService.
        assertTrue(ClientState.claimCapture(owner))
        ClientState.updateCapture(owner) { it.copy(running = true, captureBusiness = GameBusiness.HOLDEM) }
        val activity = launch()
        find(root(activity), "强力").performClick()
        assertEquals(AdviceModel.SHARKX, AppSettings(app).adviceModel)
        val sent = shadowOf(app).nextStartedService
        assertEquals(CaptureService.ACTION_SETTINGS, sent.action)
        // The new model goes out as a JSON string extra carrying the key advice_model.
        assertEquals("sharkx", JSONObject(sent.getStringExtra(CaptureService.EXTRA_SETTINGS)!!).getString("advice_model"))
    }

    @Test
    fun startAsksOverlayThenNotificationsThenProjectionAndStartsTheCaptureService() {
        val activity = launch()
        val shadow = shadowOf(activity)
        find(root(activity), "开始录屏").performClick()
        val overlay = shadow.nextStartedActivityForResult
        // The first request is the overlay settings screen; notifications are asked for only after
        // overlay access has been granted.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.action)
        ShadowSettings.setCanDrawOverlays(true)
        shadow.receiveResult(overlay.intent, Activity.RESULT_OK, null)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.lastRequestedPermission.requestedPermissions.single())
        activity.onRequestPermissionsResult(shadow.lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(-1))
        val projection = shadow.nextStartedActivityForResult
        shadow.receiveResult(projection.intent, Activity.RESULT_OK, Intent("consent"))
        val started = shadowOf(app).nextStartedService
        assertEquals(CaptureService::class.java.name, started.component?.className)
        // The consent Intent from the capture result is passed to CaptureService as EXTRA_CONSENT.
        assertEquals("consent", started.getParcelableExtra(CaptureService.EXTRA_CONSENT, Intent::class.java)?.action)
    }

    @Test
    fun logReportNeedsADescriptionAndASignedInAccount() {
        val activity = launch()
        val submit = find(root(activity), "上报日志")
        // Submit stays disabled until the description has text; signed out, the click reports that
        // upload needs an account.
        assertFalse(submit.isEnabled)
        field(root(activity), "问题描述").setText("画面卡顿")
        assertTrue(submit.isEnabled)
        submit.performClick()
        waitFor { "未登录,无法上报" in texts(root(activity)) }
    }
}
