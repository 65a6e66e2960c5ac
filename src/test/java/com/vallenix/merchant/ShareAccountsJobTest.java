/*
 * Drives the two share-account screens through Robolectric against the in-JVM backend, each test
 * starting from a freshly signed-up dealer so the server holds no accounts at first. open() builds
 * the expandable screen and stores its controller and list in fields that group(), title() and the
 * tests then read. bindDialog() waits for the newest showing dialog that has a bind button.
 * accounts() asks the server what is actually stored, so every UI step is checked against server
 * state and not only against the screen. All waiting goes through TestSupport.waitUntil, because
 * service answers reach the screens only when the main looper is idled.
 */
package com.vallenix.merchant;

import static com.vallenix.merchant.TestSupport.call;
import static com.vallenix.merchant.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vallenix.merchant.dialogs.ShareAccountBindDialog;
import com.vallenix.merchant.domain.Page;
import com.vallenix.merchant.domain.ShareAccount;
import com.vallenix.merchant.domain.ThirdPartyWebsite;
import com.vallenix.merchant.http.MerchantService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;

/** Job 19: the dealer's accounts on the share sites. */
@RunWith(RobolectricTestRunner.class)
public class ShareAccountsJobTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); the tests that use the expandable screen must call open() before touching
     * this or the list.
     */
    private ActivityController<ShareAccountsExpandableListActivity> controller;
    private ExpandableListView list;

    /** Sites with availability; the group button binds a private account (both fields required); delete. */
    @Test
    public void bindsAndDeletesPrivateAccount() {
        // open() returns only after group 0 has its single new-account row, so the group views
        // read below already reflect loaded site data.
        open();
        // Group views are built fresh from the adapter with no convertView, so they show the
        // adapter's current data rather than a view on screen.
        View baixing = group(5);
        assertEquals("网站维护中，暂停发布", ((TextView) baixing.findViewById(R.id.title)).getText().toString());
        // With the expand button gone, the site at position 5 offers no way to start a bind.
        assertEquals(View.GONE, baixing.findViewById(R.id.expandButton).getVisibility());

        group(0).findViewById(R.id.expandButton).performClick();
        Dialog bind = bindDialog();
        // State is saved and parcelled while the bind dialog is open; the same dialog object must
        // still react afterwards, which the clicks below prove.
        TestSupport.backgroundAndReturn(controller); // with the bind dialog open
        EditText username = (EditText) bind.findViewById(R.id.txt_username);
        EditText password = (EditText) bind.findViewById(R.id.txt_password);
        // Both fields are empty, so only the username error is expected; the password is checked
        // only once a username is present.
        bind.findViewById(R.id.bind_btn).performClick();
        assertEquals("请填写用户名", String.valueOf(username.getError()));
        username.setText("dealer168");
        bind.findViewById(R.id.bind_btn).performClick();
        assertEquals("请填写密码", String.valueOf(password.getError()));
        // The refused clicks must not have created anything on the server.
        assertEquals(0, accounts().size());
        password.setText("pw168");
        bind.findViewById(R.id.bind_btn).performClick();
        // The group title carries the account count in parentheses; it changes to 1 only after the
        // server answered and the list was refreshed.
        waitUntil(() -> title(0).equals("二手车之家(1)"));
        assertFalse(bind.isShowing());
        ShareAccount stored = accounts().get(0);
        // One joined string checks the site key, the default private type, the username and the
        // password together.
        assertEquals("che168/private/dealer168/pw168", stored.getWebsite() + "/" + stored.getAccountType()
                + "/" + stored.getUsername() + "/" + stored.getPassword());

        list.expandGroup(0);
        // Child 0 is now the bound account; its action button asks for confirmation before
        // deleting.
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list)
                .findViewById(R.id.actionButton).performClick();
        // The positive button of the latest alert dialog confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> title(0).equals("二手车之家(0)"));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, accounts().size());
    }

    /** Job 19: one public account per site, bound from the site's "new account" row; a second is refused. */
    @Test
    public void bindsOnePublicAccountPerSite() {
        open();
        // Two passes: the first binds and the second must be refused. The title reads (1) after
        // both, since a refusal leaves the count unchanged.
        for (int attempt = 0; attempt < 2; attempt++) {
            list.expandGroup(1);
            // The new-account row is the group's last child; with one account bound the count is
            // 2, so the row index is 1.
            int actionRow = list.getExpandableListAdapter().getChildrenCount(1) - 1;
            // A click at the child's flat-list position goes through the list's own child-click
            // handling; the View passed is a throwaway.
            list.performItemClick(new View(ctx), list.getFlatListPosition(
                    ExpandableListView.getPackedPositionForChild(1, actionRow)), 0);
            Dialog bind = bindDialog();
            ((RadioButton) bind.findViewById(R.id.radio_public_account)).setChecked(true);
            bind.findViewById(R.id.bind_btn).performClick();
            // On the second pass the title is already (1), so this wait holds at once; the refusal
            // is read from the latest toast below.
            waitUntil(() -> title(1).equals("淘车网(1)"));
        }
        assertEquals("每个网站只能绑定一个大账号", ShadowToast.getTextOfLatestToast());
        assertEquals(1, accounts().size());
        assertEquals("public", accounts().get(0).getAccountType());
    }

    /** The plain site list: a tap binds; the bind dialog survives the background and a recreation. */
    @Test
    public void siteListBindsAcrossBackgroundAndRecreation() {
        TestSupport.newSignedInDealer(ctx);
        // The plain ListView screen is used here, not the expandable one, so it gets its own
        // controller rather than the field.
        ActivityController<ShareAccountsActivity> c = Robolectric.buildActivity(ShareAccountsActivity.class).setup();
        ListView sites = (ListView) c.get().findViewById(R.id.list_view);
        // The refresh spinner stopping marks the site list as loaded, so row 0 exists before it is
        // tapped.
        waitUntil(() -> !((SwipeRefreshLayout) c.get().findViewById(R.id.swipe_refresh)).isRefreshing());
        sites.performItemClick(null, 0, 0);
        Dialog bind = bindDialog();
        // The fields are filled only after the round trip, on the dialog object found before it.
        TestSupport.backgroundAndReturn(c);
        ((EditText) bind.findViewById(R.id.txt_username)).setText("dealer168");
        ((EditText) bind.findViewById(R.id.txt_password)).setText("pw168");
        bind.findViewById(R.id.bind_btn).performClick();
        waitUntil(() -> !bind.isShowing());
        assertEquals("dealer168", accounts().get(0).getUsername());

        // Once row 0 reports private credentials, the next tap opens the dialog for editing the
        // bound account.
        waitUntil(() -> ((ThirdPartyWebsite) sites.getItemAtPosition(0)).hasPrivateCredentials());
        sites.performItemClick(null, 0, 0); // edits the bound account, then the screen is recreated
        bindDialog();
        // Recreation destroys and rebuilds the activity; the dialog fragment is looked up by its
        // tag in the new activity and must still show the bound username.
        c.recreate();
        ShareAccountBindDialog restored = (ShareAccountBindDialog) c.get().getSupportFragmentManager().findFragmentByTag("bindDialog");
        assertEquals("dealer168", ((EditText) restored.getView().findViewById(R.id.txt_username)).getText().toString());
    }

    private void open() {
        // A new dealer is signed up before the screen is built, so it loads an empty account list.
        TestSupport.newSignedInDealer(ctx);
        controller = Robolectric.buildActivity(ShareAccountsExpandableListActivity.class).setup();
        list = (ExpandableListView) controller.get().findViewById(R.id.expandableList);
        // With no accounts bound, group 0 has exactly one child: the new-account row.
        waitUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1); // the "new account" row
    }

    private View group(int position) {
        return list.getExpandableListAdapter().getGroupView(position, false, null, list);
    }

    private String title(int position) {
        return ((TextView) group(position).findViewById(R.id.title)).getText().toString();
    }

    private static Dialog bindDialog() {
        // All three conditions are needed: a dialog exists, it is showing, and it has a bind
        // button, which rules out a closed earlier dialog or an alert such as the delete
        // confirmation.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.bind_btn) != null);
        return ShadowDialog.getLatestDialog();
    }

    private List<ShareAccount> accounts() {
        // Blocks until the server answers and returns the page's items; a RetrofitError fails the
        // test.
        return call((MerchantService s, Callback<Page<ShareAccount>> cb) -> s.findShareAccounts(cb), ctx).getItems();
    }
}
