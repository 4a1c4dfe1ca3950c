/*
 * Runs MainActivity end to end against the dispatch server from stubs.Stands: sign-in failures,
 * one-time codes, saved credentials and automatic sign-in, sign-out, language and layout
 * direction, crash upload, the boot receiver and the hardware push-to-talk key. The server is
 * reset to its seed before the activity rule starts. Helpers find fields by their labels through
 * L.t, so they follow the current language. A Creds object built on the application context reads
 * back what the activity stored.
 */
package il.lansafen.field

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MainActivityTest {
    /**
     * The reset also drops changes left by earlier test classes.
     */
    private val stands = stubs.Stands.start().apply { dispatch.reset() }   // before the activity starts
    @get:Rule val rule = Session.rule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun see(text: String, ms: Long = 15_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first because the target may be below the visible part of the form.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: Int, text: String) = rule.onNodeWithText(L.t(label)).performTextInput(text)

    /**
     * Every sign-in from this helper names the organisation north.
     */
    private fun signIn(user: String, pass: String) {
        type(R.string.field_user, user)
        type(R.string.field_pass, pass)
        type(R.string.field_org, "north")
        click(L.t(R.string.btn_signin))
    }

    /** Waits for the operational screen in place of the sign-in screen. */
    private fun operational() {
        Session.shown(rule)
        assertTrue(rule.onAllNodesWithText(L.t(R.string.btn_signin)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun emptyOrWrongPasswordShowsError() {
        // An empty password and a wrong one are expected to give the same error.
        signIn("unit1", "")
        see(L.t(R.string.err_bad_creds))
        type(R.string.field_pass, "nope")
        click(L.t(R.string.btn_signin))
        see(L.t(R.string.err_bad_creds))
    }

    @Test fun otpAccountAsksForCodeThenSignsIn() {
        signIn("otp1", "pass3")
        // The code field appears only after the first attempt is refused for lacking a code.
        see(L.t(R.string.field_otp))
        type(R.string.field_otp, "123456")
        click(L.t(R.string.btn_signin))
        operational()
    }

    @Test fun goodSignInOpensOperationalAndSaves() {
        signIn("unit1", "pass1")
        operational()
        val c = Creds(app)
        // A successful sign-in stores the credentials with automatic sign-in turned on.
        assertTrue(c.has && c.autoLogin)
        assertEquals("unit1" to "north", c.username to c.org)
    }

    @Test fun newStartSignsInByItself() {
        Creds(app).save("unit2", "pass2", "north")
        // Saved credentials plus a recreated activity must reach the operational screen with no
        // input.
        rule.activityRule.scenario.recreate()
        operational()
    }

    @Test fun signOutReturnsToSignInAndForgets() {
        signIn("unit1", "pass1")
        operational()
        rule.onNodeWithText("⋮").performClick()
        rule.onNodeWithText(L.t(R.string.auth_logout_title)).performClick()
        see(L.t(R.string.auth_logout_sub))
        // The title shows both in the menu and on the dialog's confirm button, so the last match
        // is the confirm button.
        rule.onAllNodesWithText(L.t(R.string.auth_logout_title)).onLast().performClick()
        see(L.t(R.string.btn_signin))
        // After sign-out the stored credentials are gone.
        assertFalse(Creds(app).has)
    }

    @Test fun languageChangesTextsAndDirection() {
        val before = L.t(R.string.btn_signin)
        fun left(name: String) = rule.onNodeWithText(name).getBoundsInRoot().left
        val he = L.NAMES.getValue("he")
        // The second supported language is used as the comparison.
        val other = L.NAMES.getValue(L.SUPPORTED[1])
        // The test starts in a language other than Hebrew, so that the switch is observable.
        if (L.code == "he") click(other)
        // The language buttons are compared by their left edges; in a left-to-right layout, Hebrew
        // comes first on the left.
        assertTrue("LTR: first language on the left", left(he) < left(other))
        click(he)
        rule.waitForIdle()
        assertEquals("he", L.code)
        // The sign-in label read through L must differ after the switch.
        assertNotEquals(before, L.t(R.string.btn_signin))
        see(L.t(R.string.btn_signin))
        assertTrue("RTL: first language on the right", left(he) > left(other))
    }

    @Test fun uncaughtExceptionIsUploaded() {
        // The exception escapes a plain thread, so it reaches the process's default uncaught
        // handler.
        Thread { throw IllegalStateException("boom-7731") }.apply { start(); join() }
        val end = System.currentTimeMillis() + 10_000
        // Polls the server's crash list for up to 10 s, until a trace containing the marker
        // arrives.
        while (stands.dispatch.crashes.none { it["trace"].orEmpty().contains("boom-7731") }) {
            check(System.currentTimeMillis() < end) { "no crash upload" }
            Thread.sleep(50)
        }
    }

    @Test fun bootRelaunchesOnlyWithSavedAutoSignIn() {
        val shadow = shadowOf(app)
        // Drains activity starts recorded earlier, so the checks below see only those caused by
        // the receiver.
        while (shadow.nextStartedActivity != null) Unit
        val nm = app.getSystemService(NotificationManager::class.java)
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootReceiver().onReceive(app, boot)
        // With no saved credentials, boot starts nothing and posts no notification.
        assertNull(shadow.nextStartedActivity)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        Creds(app).save("unit1", "pass1", "north")
        // Without overlay permission, boot posts one notification instead of starting the
        // activity.
        ShadowSettings.setCanDrawOverlays(false)
        BootReceiver().onReceive(app, boot)
        assertEquals(1, shadowOf(nm).allNotifications.size)
        ShadowSettings.setCanDrawOverlays(true)
        // With the permission granted, boot starts MainActivity.
        BootReceiver().onReceive(app, boot)
        assertEquals(MainActivity::class.java.name, shadow.nextStartedActivity?.component?.className)
        // Turning bootAutostart off stops boot from starting anything, even with credentials
        // saved.
        Creds(app).bootAutostart = false
        BootReceiver().onReceive(app, boot)
        assertNull(shadow.nextStartedActivity)
    }

    @Test fun hardwarePttKeyTransmits() {
        signIn("unit1", "pass1")
        operational()
        // PttKeys.live is the radio that key events act on; the test waits until it is ready.
        rule.waitUntil(15_000) { PttKeys.live?.state?.value == PttClient.State.READY }
        val key = PttKeys.PTT.first()
        // Key down is expected to start transmitting and key up to stop it.
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)) }
        rule.waitUntil(10_000) { PttKeys.live?.state?.value == PttClient.State.TALKING }
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key)) }
        rule.waitUntil(10_000) { PttKeys.live?.state?.value == PttClient.State.READY }
    }
}
