/*
 * Robolectric tests for the dealer home screen and the more-menu screen, run against the backend
 * that setUp prepares. Each test signs in either the seeded dealer, whose profile is complete and
 * who has the substitute service, or a fresh dealer from newSignedInDealer. It then opens a screen
 * with AccountJobsTest's open(), acts on it, and checks the started activity with assertStarted.
 * Expected texts are built from summary(), so they follow the server's numbers rather than fixed
 * figures. The feedback and share SDK classes expose static SENT lists, which the tests clear
 * before checking what was sent.
 */
package com.vallenix.merchant;

import static com.vallenix.merchant.AccountJobsTest.assertStarted;
import static com.vallenix.merchant.AccountJobsTest.click;
import static com.vallenix.merchant.AccountJobsTest.open;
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
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.fb.FeedbackAgent;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.domain.AuthResponse;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.domain.ui.KVItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** Home (job 8) and the more menu (job 9) of issue 6. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * The Robolectric application, used as the context for preferences, the local database and
     * sign-in.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Called before every test so service calls have their backend; checkUpdate also uses the
        // value it returns to build the expected download URL.
        TestSupport.backend();
        // Marks the first-run guide as seen so home opens without it. Only the first-run test
        // turns this back off.
        PreferencesUtils.setGuideOpened(ctx, true);
    }

    @Test
    public void homeShowsTheServersSummaryAndOpensItsScreens() {
        TestSupport.signIn(ctx, TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
        HomeActivity home = open(HomeActivity.class, null);
        // The sale count is filled only after the summary request returns, so non-empty text means
        // loading is done.
        waitUntil(() -> text(home, R.id.sale_count_txt).length() > 0);

        User.UserSummary numbers = summary().getVehicleStatistics();
        // The expected string is built from the server's own numbers and compared with four view
        // texts joined by single spaces.
        assertEquals("服务中 " + numbers.getOccupiedPosition() + "/10 " + numbers.getOnline() + " " + numbers.getSold(),
                text(home, R.id.daiyunying_btn) + " " + text(home, R.id.substituted_count_txt) + " "
                        + text(home, R.id.sale_count_txt) + " " + text(home, R.id.sold_count_txt));
        // No activity was started after loading. A new dealer, by contrast, is sent to the profile
        // guide.
        assertNull("a complete profile needs no guide", shadowOf(home).getNextStartedActivity());

        // Grid tiles in position order, 0 to 7. The loop clicks each one and checks the screen it
        // starts.
        Class<?>[] tiles = {GatherVehiclesActivity.class, PromoteIntroActivity.class, PromoteVehiclesActivity.class,
                KancheVehiclesActivity.class, DataStatisticsActivity.class, CRMActivity.class,
                WedianWebViewActivity.class, MoreMenuActivity.class};
        GridView grid = (GridView) home.findViewById(R.id.main_grid_view);
        for (int i = 0; i < tiles.length; i++) {
            grid.performItemClick(null, i, i);
            Intent started = assertStarted(home, tiles[i]);
            // For this dealer, position 2 opens the vehicles list filtered to substituted
            // vehicles.
            if (i == 2) {
                assertTrue(started.getBooleanExtra("substituted", false));
            }
            // Position 6 passes the dealer's shop page address as the url extra.
            if (i == 6) {
                assertEquals("http://weidian.dealer-share.example/u1?from=app", started.getStringExtra("url"));
            }
        }
        click(home, R.id.daiyunying_btn);
        assertStarted(home, SubstituteInfoActivity.class);
        // keys other than Back (volume, say) keep their default handling
        assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void newDealerWithoutServiceIsGuidedToProfileAndAccounts() {
        TestSupport.newSignedInDealer(ctx);
        HomeActivity home = open(HomeActivity.class, null);
        waitUntil(() -> text(home, R.id.sale_count_txt).length() > 0);
        // A dealer without the service sees this text in place of the position count.
        assertEquals("未开通", text(home, R.id.substituted_count_txt));

        // A new dealer's incomplete profile makes home open the profile screen in guide mode right
        // after loading.
        Intent profile = assertStarted(home, UserInfoActivity.class);
        assertTrue(profile.getBooleanExtra("forGuide", false));
        // Returning OK with forGuide set moves the guide on to the share accounts screen, also in
        // guide mode.
        shadowOf(home).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("forGuide", true));
        assertTrue(assertStarted(home, ShareAccountsExpandableListActivity.class).getBooleanExtra("forGuide", false));

        GridView grid = (GridView) home.findViewById(R.id.main_grid_view);
        // Without the service the tiles change targets. Position 1 opens the promote list
        // unfiltered, position 2 the substitute intro, and position 6 the shop intro, instead of
        // the pages the seeded dealer gets.
        grid.performItemClick(null, 1, 1);
        assertFalse(assertStarted(home, PromoteVehiclesActivity.class).getBooleanExtra("substituted", true));
        grid.performItemClick(null, 2, 2);
        assertStarted(home, SubstituteIntroActivity.class);
        grid.performItemClick(null, 6, 6);
        assertStarted(home, WeidianIntroActivity.class);
        click(home, R.id.daiyunying_btn);
        assertStarted(home, SubstituteIntroActivity.class);
    }

    @Test
    public void firstRunShowsTheGuideAndLoadsTheSummaryWhenItEnds() {
        PreferencesUtils.setGuideOpened(ctx, false);
        TestSupport.signIn(ctx, TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
        HomeActivity home = open(HomeActivity.class, null);
        // On first run the guide is a dialog fragment tagged guide, shown over home.
        DialogFragment guide = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("guide");
        assertTrue(guide.getDialog().isShowing());

        ViewPager pager = (ViewPager) guide.getView().findViewById(R.id.pager);
        // Jumps to the last page, the only one whose done button is visible.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Button done = null;
        // The pager keeps neighbouring pages as children, so the loop keeps the one child whose
        // done button is visible.
        for (int i = 0; i < pager.getChildCount(); i++) {
            Button b = (Button) pager.getChildAt(i).findViewById(R.id.btn_action_done);
            done = b.getVisibility() == View.VISIBLE ? b : done;
        }
        // The summary is not loaded while the guide is up.
        assertEquals("", text(home, R.id.sale_count_txt));
        // Finishing the guide records it as opened, removes the fragment and starts the summary
        // load.
        done.performClick();
        waitUntil(() -> text(home, R.id.sale_count_txt).length() > 0);
        assertTrue(PreferencesUtils.isGuideOpened(ctx));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("guide"));
    }

    @Test
    public void anIncomingChatMessageLightsTheDotUntilChatIsOpened() {
        AuthResponse auth = TestSupport.newSignedInDealer(ctx);
        // Chat logs in with an hx_ prefixed user id; the incoming message below is addressed to
        // that current user.
        EMChatManager.getInstance().login("hx_" + auth.getUserId(), "pw", null);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        View dot = home.findViewById(R.id.msg_status);
        assertEquals(View.GONE, dot.getVisibility());

        EMMessage message = new EMMessage(EMMessage.ChatType.Chat, "buyer", EMChatManager.getInstance().getCurrentUser(), "还在吗？");
        EMChatManager.getInstance().deliverIncomingMessage(ctx, message);
        // Delivery sets the application's has-message flag. The dot reflects the flag only on
        // resume, hence the pause and resume.
        waitUntil(() -> ((MerchantApplication) ctx).isHasMessge());
        controller.pause().resume();
        assertEquals(View.VISIBLE, dot.getVisibility());

        // Drops earlier recorded starts so that assertStarted sees the chat screen.
        shadowOf(home).clearNextStartedActivities();
        click(home, R.id.msg_btn);
        assertStarted(home, ChatActivity.class);
        controller.pause().resume();
        // Opening chat clears the flag, so the next resume hides the dot.
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void aLostSessionSignsOutAndKeepsTheDrafts() {
        AuthResponse auth = TestSupport.newSignedInDealer(ctx);
        Vehicle draft = new Vehicle();
        // A local draft identified by its VIN; it must survive the forced sign-out.
        draft.setVin("LTNCD5678J0000028");
        new ValleNixDBHelper(ctx).insertVehicle(draft);
        // A token the server does not know makes home's first request fail as a lost session.
        PreferencesUtils.setToken(ctx, "a-session-the-server-lost");

        HomeActivity home = open(HomeActivity.class, null);
        // Home finishes itself, opens the login switcher with a toast, and wipes the token and the
        // stored user.
        waitUntil(home::isFinishing);
        assertStarted(home, LoginOrRegisterSwitcherActivity.class);
        assertEquals(ctx.getString(R.string.login_please), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferencesUtils.hasToken(ctx));
        assertNull(PreferencesUtils.readUser(ctx));

        TestSupport.signIn(ctx, auth.getUser().getMobile(), "secret1");
        // Signing in again finds the draft still in the local database.
        assertEquals(1, new ValleNixDBHelper(ctx).findAllLocalVehicles().size());
    }

    @Test
    public void moreMenuRowsOpenTheirPages() throws Exception {
        TestSupport.newSignedInDealer(ctx);
        MoreMenuActivity more = open(MoreMenuActivity.class, null);
        ListView menu = (ListView) more.findViewById(R.id.menu_list_view);

        clickRow(menu, R.string.more_bind_accounts);
        assertStarted(more, ShareAccountsExpandableListActivity.class);
        clickRow(menu, R.string.more_change_password);
        assertStarted(more, ChangePasswordActivity.class);
        clickRow(menu, R.string.more_about);
        assertStarted(more, AboutActivity.class);
        clickRow(menu, R.string.more_help);
        assertEquals("https://app.merchant.example/help", loadedUrl(assertStarted(more, WebViewActivity.class)));
        clickRow(menu, R.string.user_args);
        assertEquals("https://app.merchant.example/userMenu", loadedUrl(assertStarted(more, WebViewActivity.class)));

        // A file in the image loader's cache directory, which clearing the cache must delete.
        File cached = new File(StorageUtils.getCacheDirectory(ctx), "picture.cache");
        assertTrue(cached.createNewFile());
        clickRow(menu, R.string.more_clean_cache);
        assertFalse(cached.exists());
        assertEquals(ctx.getString(R.string.cache_cleaned), ShadowToast.getTextOfLatestToast());
        // SENT is static and outlives single tests, so it is cleared before checking what this
        // test sends.
        FeedbackAgent.SENT.clear();
        clickRow(menu, R.string.more_feedback);
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With empty text the dialog stays open and nothing is sent.
        assertTrue("an empty message is refused", feedback.isShowing() && FeedbackAgent.SENT.isEmpty());
        ((EditText) shadowOf(feedback).getView()).setText("希望增加批量调价");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Collections.singletonList("希望增加批量调价"), FeedbackAgent.SENT);
        assertFalse(feedback.isShowing());

        // SENT_REQUESTS is static too; it is cleared so exactly one request can be expected.
        WXAPIFactory.SENT_REQUESTS.clear();
        clickRow(menu, R.string.more_share);
        // Lets the share dialog fragment commit so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment share = (DialogFragment) more.getSupportFragmentManager().findFragmentByTag("socialShareDialog");
        ((GridView) share.getView()).performItemClick(null, 0, 0);
        waitUntil(() -> WXAPIFactory.SENT_REQUESTS.size() == 1);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT_REQUESTS.get(0);
        assertEquals("http://app.dealer-share.example", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    @Test
    public void checkUpdateOffersTheServersNewerVersion() {
        TestSupport.newSignedInDealer(ctx);
        MoreMenuActivity more = open(MoreMenuActivity.class, null);
        clickRow((ListView) more.findViewById(R.id.menu_list_view), R.string.more_check_update);
        // The version check answers asynchronously, and the dialog appears when the server has
        // replied.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.msg_app_upgrade_title) + "1.0.0", shadowOf(dialog).getTitle().toString());
        assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download link is the backend's base URL plus the app's download path.
        assertEquals(TestSupport.backend().url() + "/mobile_app/download/merchant.apk", download.getDataString());
    }

    private User summary() {
        // Fetches the signed-in user's summary from the server; the home test reads its vehicle
        // statistics.
        return TestSupport.call((service, callback) -> service.getUserSummary(
                Collections.singletonMap("id", PreferencesUtils.getUserId(ctx)), callback), ctx);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickRow(AdapterView<?> menu, int label) {
        for (int i = 0; i < menu.getCount(); i++) {
            // Menu rows are KVItem objects. Matching by label resource id keeps the test
            // independent of row order.
            if (((KVItem) menu.getItemAtPosition(i)).getLabelResourceId() == label) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        // Fails with the resource id when no row carries that label.
        throw new AssertionError("no row " + label);
    }

    private static String loadedUrl(Intent intent) {
        // Opens the page with the started intent and reports what its WebView loaded, so the check
        // covers how the page reads its extras.
        WebViewActivity page = open(WebViewActivity.class, intent);
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
