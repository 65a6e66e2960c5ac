/*
 * Robolectric tests that drive the sign-in, registration, password reset, password change and
 * logout screens through their views, against the backend that TestSupport provides. Each test
 * opens an activity with the static helpers at the end of the class, types into fields and clicks.
 * Because requests finish asynchronously, each test then waits with waitUntil for a visible sign:
 * the screen finishing, a button being re-enabled or a toast. Only after that does it check the
 * next started activity, the stored preferences and the chat manager's current user. Many checks
 * read only the latest toast, so the order of steps within a test matters.
 */
package com.vallenix.merchant;

import static com.vallenix.merchant.TestSupport.DEALER_MOBILE;
import static com.vallenix.merchant.TestSupport.DEALER_PASSWORD;
import static com.vallenix.merchant.TestSupport.newMobile;
import static com.vallenix.merchant.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.domain.AuthResponse;
import com.vallenix.merchant.domain.Vehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Issue 6: sign in (job 2), register (3), forgotten password (4), change password (5), log out (6). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The same application context is used for preferences, the local database and intents, so
     * state written by the screens is visible to the assertions.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test starts by calling TestSupport.backend() and logging the chat manager out, so
        // a chat login left by another test can't satisfy a current-user check.
        TestSupport.backend();
        EMChatManager.getInstance().logout();
    }

    @Test
    public void signInStoresTheSessionLogsIntoChatAndOpensHome() {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.txt_username, DEALER_MOBILE);
        type(login, R.id.txt_password, DEALER_PASSWORD);
        click(login, R.id.btn_login);

        // Sign-in is asynchronous, so the test waits for the screen to finish before looking at
        // what it started or stored.
        waitUntil(login::isFinishing);
        assertStarted(login, HomeActivity.class);
        assertTrue(PreferencesUtils.hasToken(ctx));
        assertEquals("u1", PreferencesUtils.getUserId(ctx));
        // The chat user name is "hx_" followed by the user id, and it is polled rather than
        // asserted once.
        waitUntil(() -> "hx_u1".equals(EMChatManager.getInstance().getCurrentUser()));
    }

    @Test
    public void signInRefusesAnEmptyPhoneAndAWrongPassword() {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.txt_password, DEALER_PASSWORD);
        click(login, R.id.btn_login);
        // The empty phone is caught before any request is made, so the field error is asserted
        // without waiting.
        assertEquals("请填写登录手机号", error(login, R.id.txt_username));

        type(login, R.id.txt_username, DEALER_MOBILE);
        type(login, R.id.txt_password, "wrong1");
        // Enter in the password field signs in once for its key down and key up
        int shown = ShadowDialog.getShownDialogs().size();
        View password = login.findViewById(R.id.txt_password);
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // The login button being re-enabled marks the end of the failed request; only then is the
        // toast text final.
        waitUntil(() -> login.findViewById(R.id.btn_login).isEnabled());
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(PreferencesUtils.hasToken(ctx));
    }

    @Test
    public void registerChecksTheInviterSendsACodeSignsUpAndOpensHome() {
        VerifyInviterActivity verify = open(VerifyInviterActivity.class, null);
        type(verify, R.id.txt_inviter, DEALER_MOBILE);
        click(verify, R.id.btn_verify_inviter);
        waitUntil(verify::isFinishing);
        // assertStarted pops the next started intent from the activity's queue. That intent is
        // then used to open the next screen with its extras.
        Intent next = assertStarted(verify, SignUpActivity.class);
        assertEquals(DEALER_MOBILE, next.getStringExtra("inviter"));

        SignUpActivity signUp = open(SignUpActivity.class, next);
        // A fresh mobile is needed here, because a registered one takes the refusal path tested
        // below.
        String mobile = newMobile();
        type(signUp, R.id.txt_username, mobile);
        click(signUp, R.id.btn_send_verification);
        waitForToast(ctx.getString(R.string.msg_verification_code_sent));
        TextView send = (TextView) signUp.findViewById(R.id.btn_send_verification);
        // Once the code is sent, the button stays disabled and shows a countdown label.
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().endsWith("秒后重新获得"));

        // The code is read straight from the test backend in place of a text message.
        type(signUp, R.id.txt_verification, TestSupport.backend().lastVerificationCode(mobile));
        type(signUp, R.id.txt_password, "secret1");
        type(signUp, R.id.txt_confirm_password, "secret1");
        click(signUp, R.id.btn_sign_up);
        waitUntil(signUp::isFinishing);
        assertStarted(signUp, HomeActivity.class);
        assertEquals(mobile, PreferencesUtils.readUser(ctx).getMobile());
        assertTrue(PreferencesUtils.hasToken(ctx));
    }

    @Test
    public void registerRefusesAnUnknownInviterATakenMobileAndAWrongCode() {
        VerifyInviterActivity verify = open(VerifyInviterActivity.class, null);
        // This number is not known to the backend as an inviter, so the screen must stay open.
        type(verify, R.id.txt_inviter, "13611112222");
        click(verify, R.id.btn_verify_inviter);
        waitForToast(ctx.getString(R.string.msg_invalid_inviter));
        assertFalse(verify.isFinishing());

        // Sign-up is opened directly with the inviter extra that the verify screen would pass on.
        SignUpActivity signUp = open(SignUpActivity.class,
                new Intent(ctx, SignUpActivity.class).putExtra("inviter", DEALER_MOBILE));
        TextView send = (TextView) signUp.findViewById(R.id.btn_send_verification);
        type(signUp, R.id.txt_username, DEALER_MOBILE);
        click(signUp, R.id.btn_send_verification);
        // The send button coming back means the request was refused; its label must go back to the
        // plain send text with no countdown.
        waitUntil(send::isEnabled);
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
        assertEquals(ctx.getString(R.string.send_verification), send.getText().toString());

        type(signUp, R.id.txt_username, newMobile());
        // This code is never sent for the new mobile, so sign-up must fail with the wrong-code
        // toast.
        type(signUp, R.id.txt_verification, "000000");
        type(signUp, R.id.txt_password, "secret1");
        type(signUp, R.id.txt_confirm_password, "secret1");
        click(signUp, R.id.btn_sign_up);
        waitUntil(() -> signUp.findViewById(R.id.btn_sign_up).isEnabled());
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetWithTheTextedCodeAndSignsIn() {
        // A user registered in advance, so the reset has an account to act on.
        String mobile = TestSupport.signUp(ctx, newMobile(), "secret1");
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.txt_username, mobile);
        click(login, R.id.btn_recover_password);

        // The login screen passes the typed mobile on, and the next line checks that the reset
        // screen shows it already filled in.
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, assertStarted(login, ForgotPasswordActivity.class));
        assertEquals(mobile, ((EditText) forgot.findViewById(R.id.txt_username)).getText().toString());
        click(forgot, R.id.btn_send_verification);
        waitForToast(ctx.getString(R.string.msg_verification_code_sent));
        type(forgot, R.id.txt_verification, TestSupport.backend().lastVerificationCode(mobile));
        type(forgot, R.id.txt_password, "newpass1");
        type(forgot, R.id.txt_confirm_password, "newpass1");
        click(forgot, R.id.btn_action_done);

        waitUntil(forgot::isFinishing);
        assertStarted(forgot, HomeActivity.class);
        assertEquals(mobile, PreferencesUtils.readUser(ctx).getMobile());
        // Signing in with the new password proves the reset took effect. DataLayerTest shows that
        // this helper throws on a wrong password.
        TestSupport.signIn(ctx, mobile, "newpass1");
    }

    @Test
    public void forgottenPasswordRefusesAnUnknownMobile() {
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, null);
        type(forgot, R.id.txt_username, "13611113333");
        click(forgot, R.id.btn_send_verification);
        waitUntil(() -> forgot.findViewById(R.id.btn_send_verification).isEnabled());
        assertEquals("该手机号未注册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordTakesTheNewPasswordAndRefusesAWrongOldOne() {
        // The old password typed below is "secret1", so this test relies on the new dealer having
        // that password.
        AuthResponse auth = TestSupport.newSignedInDealer(ctx);
        ChangePasswordActivity change = open(ChangePasswordActivity.class, null);
        type(change, R.id.txt_old_password, "secret1");
        // Five characters is below the 6 to 20 range in the error text, so the check happens
        // before any request.
        type(change, R.id.txt_password, "12345");
        click(change, R.id.btn_action_done);
        assertEquals("请填写6-20个字符的新密码", error(change, R.id.txt_password));

        type(change, R.id.txt_old_password, "wrong1");
        type(change, R.id.txt_password, "newpass1");
        type(change, R.id.txt_confirm_password, "newpass1");
        click(change, R.id.btn_action_done);
        waitUntil(() -> change.findViewById(R.id.btn_action_done).isEnabled());
        assertEquals(ctx.getString(R.string.error_change_password_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());

        // Only the old password is corrected; the new and confirm fields still hold "newpass1"
        // from the previous attempt.
        type(change, R.id.txt_old_password, "secret1");
        click(change, R.id.btn_action_done);
        waitUntil(change::isFinishing);
        assertEquals(ctx.getString(R.string.modifing_password_success), ShadowToast.getTextOfLatestToast());
        TestSupport.signIn(ctx, auth.getUser().getMobile(), "newpass1");
    }

    @Test
    public void logOutKeepsTheDraftsForTheNextSignIn() {
        AuthResponse auth = TestSupport.newSignedInDealer(ctx);
        Vehicle draft = new Vehicle();
        draft.setVin("LVNAB1234G0000017");
        // A draft and a chat login are set up first, so logout has local state to hide and a
        // session to end.
        new ValleNixDBHelper(ctx).insertVehicle(draft);
        EMChatManager.getInstance().login("hx_" + auth.getUserId(), "pw", null);

        MoreMenuActivity more = open(MoreMenuActivity.class, null);
        click(more, R.id.logout_btn);
        // Logout asks for confirmation first; pressing the positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(more::isFinishing);
        assertStarted(more, LoginOrRegisterSwitcherActivity.class);
        assertFalse(PreferencesUtils.hasToken(ctx));
        assertNull(PreferencesUtils.readUser(ctx));
        assertNull(EMChatManager.getInstance().getCurrentUser());
        // After logout the draft is not listed, yet the end of this test shows it was kept for
        // this user.
        assertTrue(new ValleNixDBHelper(ctx).findAllLocalVehicles().isEmpty());

        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.txt_username, auth.getUser().getMobile());
        type(login, R.id.txt_password, "secret1");
        click(login, R.id.btn_login);
        waitUntil(login::isFinishing);
        // Signing the same user back in makes the draft visible again, matching the per-user login
        // and logout of the database helper in DataLayerTest.
        List<Vehicle> drafts = new ValleNixDBHelper(ctx).findAllLocalVehicles();
        assertEquals(1, drafts.size());
        assertEquals("LVNAB1234G0000017", new ValleNixDBHelper(ctx).findVehicleByRowId(drafts.get(0).get_id()).getVin());
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume. A null intent gives the
        // activity a default one.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Throws ClassCastException if the view with this id is not an EditText.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String error(Activity activity, int id) {
        return error((TextView) activity.findViewById(id));
    }

    /**
     * Returns null when the field shows no error.
     */
    static String error(TextView field) {
        return field.getError() == null ? null : field.getError().toString();
    }

    /**
     * Polls because the toast appears only after an asynchronous response.
     */
    static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent assertStarted(Activity activity, Class<?> screen) {
        // Throws NullPointerException if nothing was started. Each call consumes one started
        // intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }
}
