/*
 * Robolectric tests for the promotion lists, the substitute-service screens, sending a vehicle to
 * third-party site accounts, and managing those distribution jobs. Each test creates its own data
 * on the test backend through TestSupport.call and the MerchantService calls, then builds the
 * screen with Robolectric and waits on the UI with waitUntil until asynchronous loads finish.
 * Screen-to-screen steps are chained by taking the intent a screen started for result, launching
 * the target activity with it, and feeding that activity's result intent back. Context menus and
 * dialogs are found through ShadowDialog, and server state is re-read after each action to confirm
 * what the UI did. Helpers at the bottom find lists, rows, dialogs and menu items, and build
 * vehicles and share accounts.
 */
package com.vallenix.merchant;

import static com.vallenix.merchant.TestSupport.call;
import static com.vallenix.merchant.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.dialogs.VehicleDistributeDialog;
import com.vallenix.merchant.domain.ApiListResult;
import com.vallenix.merchant.domain.AuthResponse;
import com.vallenix.merchant.domain.DistributionJob;
import com.vallenix.merchant.domain.DistributionJobsPage;
import com.vallenix.merchant.domain.DistributionRequest;
import com.vallenix.merchant.domain.ShareAccount;
import com.vallenix.merchant.domain.ThirdPartyWebsite;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.domain.ui.SelectorItem;
import com.vallenix.merchant.fragments.SelectorWithHeaderFragment;
import com.vallenix.merchant.http.MerchantService;
import com.viewpagerindicator.TitlePageIndicator;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import retrofit.Callback;

/** Jobs 17, 18, 20 and 21: promote, substitute service, distribute, distribution management. */
@RunWith(RobolectricTestRunner.class)
public class PromotionAndDistributionJobsTest {
    /**
     * Application context used for sign-in, backend calls and resource lookups.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();

    /** Job 17: both pages with counts, "load more" then "no more", set offline from the context menu. */
    @Test
    public void promoteListsPagesAndSetsOffline() throws Exception {
        AuthResponse auth = TestSupport.newSignedInDealer(ctx);
        // 21 vehicles plus the shared one make 22 on sale: the first page shows 20 rows plus the
        // footer (count 21), and loading more adds the last 2 (count 23), matching the title
        // "在售(22)".
        for (int i = 0; i < 21; i++) {
            createVehicle(vehicle("大众", "星途", "2016款 " + i, 80000));
        }
        String shared = createVehicle(vehicle("大众", "远航", "2017款", 90000)).getId(); // 百姓网 rejects it
        // Distributing the shared vehicle to this account gives its row a job to show icons for.
        List<String> baixing = Arrays.asList(account("baixing"));
        call((MerchantService s, Callback<ApiListResult> cb) -> {
            DistributionRequest request = new DistributionRequest();
            request.setVehicleId(shared);
            request.setAccountIdList(baixing);
            s.distributeVehicle(request, cb);
        }, ctx);
        TestSupport.signIn(ctx, auth.getUser().getMobile(), "secret1");
        PromoteVehiclesActivity activity = Robolectric.buildActivity(PromoteVehiclesActivity.class,
                new Intent().putExtra("substituted", false)).setup().get();
        final ListView online = list(activity, false);
        waitUntil(() -> online.getAdapter().getCount() == 21); // 20 rows + footer
        Button more = (Button) online.findViewById(R.id.load_btn);
        assertEquals("加载更多", more.getText().toString());
        // The first tap runs with the network lost and must not advance the page; only the second
        // tap brings the count to 23.
        TestSupport.withLostNetwork(more::performClick);
        more.performClick();
        waitUntil(() -> online.getAdapter().getCount() == 23);
        assertEquals("没有更多了", more.getText().toString());
        // After the last page the footer button is disabled and relabelled.
        assertFalse(more.isEnabled());
        assertEquals("在售(22)", pager(activity).getAdapter().getPageTitle(0).toString());

        // A row view drawn for the rejected vehicle, then reused for one without jobs.
        int at = 0;
        // Scans the adapter for the shared vehicle; if it were absent, getItem would run off the
        // end and throw.
        while (!shared.equals(((Vehicle) online.getAdapter().getItem(at)).getId())) {
            at++;
        }
        // A null convertView makes the adapter inflate and bind a fresh row.
        View row = online.getAdapter().getView(at, null, online);
        assertEquals(View.VISIBLE, row.findViewById(R.id.vli_warning_icon).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.vli_icon_baixing).getVisibility());
        // Passing the same row as convertView rebinds it to a vehicle without jobs (index 1 if the
        // shared one is at 0, else 0), so the icons it showed must be reset to GONE.
        online.getAdapter().getView(at == 0 ? 1 : 0, row, online);
        assertEquals(View.GONE, row.findViewById(R.id.vli_warning_icon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.vli_icon_baixing).getVisibility());
        TitlePageIndicator titles = (TitlePageIndicator) activity.findViewById(R.id.indicator);
        // Both colours are compared as one list so a failure shows the pair.
        assertEquals("titles read on the light bar",
                Arrays.asList(ctx.getColor(R.color.filter_text_color_default), ctx.getColor(R.color.filter_text_color_selected)),
                Arrays.asList(titles.getTextColor(), titles.getSelectedColor()));

        // The first row is captured before going offline so its id can be found on the offline
        // page afterwards.
        Vehicle first = (Vehicle) online.getAdapter().getItem(0);
        // The long press opens the context menu as a dialog, which chooseContextItem reads.
        online.getChildAt(0).performLongClick();
        chooseContextItem(R.id.set_offline);
        Dialog offline = dialogWith(R.id.bid_price);
        // Prices are typed in units of 10,000: "5" is stored as 50000 and "6.5" as 65000.
        type(offline.findViewById(R.id.bid_price), "5");
        type(offline.findViewById(R.id.offer_price), "6.5");
        offline.findViewById(R.id.action_btn).performClick();
        // Moving the vehicle changes both titles: offline becomes 1 and on sale drops from 22 to
        // 21.
        waitUntil(() -> pager(activity).getAdapter().getPageTitle(1).toString().equals("已下架(1)"));
        assertEquals("在售(21)", pager(activity).getAdapter().getPageTitle(0).toString());
        Vehicle stored = serverVehicle(first.getId());
        // Setting offline here also marks the vehicle sold on the server.
        assertTrue(stored.getStatus().isOffline() && stored.getStatus().isSold());
        assertEquals(50000, stored.getPrice().getBidPrice());
        assertEquals(65000, stored.getPrice().getOfferPrice());
        // The offline page reloads asynchronously, so the test waits until the moved vehicle heads
        // it.
        waitUntil(() -> first.getId().equals(firstRowId(activity, true)));
    }

    /** Job 17, substituted list: adjust price (a bad price refused) and stop substitute. */
    @Test
    public void substitutedListAdjustsPriceAndStopsSubstitute() {
        TestSupport.signIn(ctx, TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
        // A vehicle uploaded through the substitute call lands on the substituted list.
        Vehicle v = call((MerchantService s, Callback<Vehicle> cb) ->
                s.uploadAndSubstituteVehicle(vehicle("丰田", "云帆", "2015款", 80000), cb), ctx);
        PromoteVehiclesActivity activity = Robolectric.buildActivity(PromoteVehiclesActivity.class,
                new Intent().putExtra("substituted", true)).setup().get();
        ListView online = list(activity, false);
        // More than one item, because the footer always counts as one.
        waitUntil(() -> online.getAdapter().getCount() > 1);
        assertEquals(v.getId(), ((Vehicle) online.getAdapter().getItem(0)).getId());

        online.getChildAt(0).performLongClick();
        chooseContextItem(R.id.adjust_price);
        Dialog adjust = dialogWith(R.id.quote_price);
        EditText price = (EditText) adjust.findViewById(R.id.quote_price).findViewById(R.id.editText);
        // The stored quote 80000 is shown in units of 10,000 with two decimals, "8.00".
        assertEquals("8.00", price.getText().toString());
        // A zero price is refused with an error on the field and the dialog stays open; "9.5" is
        // then accepted, stored as 95000, and the dialog closes.
        price.setText("0");
        adjust.findViewById(R.id.action_btn).performClick();
        assertEquals("请输入新价格", String.valueOf(price.getError()));
        price.setText("9.5");
        adjust.findViewById(R.id.action_btn).performClick();
        waitUntil(() -> ((Vehicle) online.getAdapter().getItem(0)).getPrice().getQuotedPrice() == 95000);
        assertFalse(adjust.isShowing());

        online.getChildAt(0).performLongClick();
        chooseContextItem(R.id.stop_substitute);
        Dialog stop = dialogWith(R.id.bid_price);
        assertEquals("停止代运营", shadowOf(stop).getTitle().toString());
        // A non-numeric bid keeps the vehicle online on the server, while an empty bid is accepted
        // and moves it to the offline page.
        type(stop.findViewById(R.id.bid_price), "abc");
        stop.findViewById(R.id.action_btn).performClick();
        assertFalse(serverVehicle(v.getId()).getStatus().isOffline());
        type(stop.findViewById(R.id.bid_price), "");
        stop.findViewById(R.id.action_btn).performClick();
        waitUntil(() -> !stop.isShowing() && v.getId().equals(firstRowId(activity, true)));
        assertTrue(serverVehicle(v.getId()).getStatus().isOffline());
    }

    /** Job 18: Home routes the substitute entries by status; the info screen shows the service. */
    @Test
    public void substituteScreensFollowTheStatus() {
        // The guide is marked as opened before Home is built.
        PreferencesUtils.setGuideOpened(ctx, true);
        TestSupport.signIn(ctx, "13900000001", "123456");
        // home() returns only once the substitute state text is shown, so the routing below sees
        // the loaded user.
        HomeActivity home = home("未开通");
        assertOpens(SubstituteIntroActivity.class, home, SUBSTITUTE_BUTTON);
        assertOpens(SubstituteIntroActivity.class, home, SUBSTITUTE_TILE);
        // getBooleanExtra defaults to true here, so a missing "substituted" extra would fail the
        // check.
        assertFalse(assertOpens(PromoteVehiclesActivity.class, home, PROMOTE_TILE).getBooleanExtra("substituted", true));
        SharedPreferences prefs = PreferencesUtils.getSharedPreferences(ctx);
        // Rewrites the stored user JSON's status and commits synchronously; the same Home is
        // reused, so the buttons route by the stored user when tapped.
        prefs.edit().putString("user", prefs.getString("user", "").replace("\"invalid\"", "\"expired\"")).commit();
        assertOpens(SubstitutePauseActivity.class, home, SUBSTITUTE_BUTTON);
        assertOpens(SubstitutePauseActivity.class, home, SUBSTITUTE_TILE);

        TestSupport.signIn(ctx, TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
        HomeActivity served = home("服务中");
        assertOpens(SubstituteInfoActivity.class, served, SUBSTITUTE_BUTTON);
        assertOpens(PromoteIntroActivity.class, served, PROMOTE_TILE);
        // Here the default is false, so the extra must really be present and true.
        assertTrue(assertOpens(PromoteVehiclesActivity.class, served, SUBSTITUTE_TILE).getBooleanExtra("substituted", false));
        // The promote intro's action button must open the dealer's own, non-substituted list.
        PromoteIntroActivity intro = Robolectric.buildActivity(PromoteIntroActivity.class).setup().get();
        intro.findViewById(R.id.intro_action_btn).performClick();
        Intent own = shadowOf(intro).getNextStartedActivity();
        assertEquals(PromoteVehiclesActivity.class.getName(), own.getComponent().getClassName());
        assertFalse(own.getBooleanExtra("substituted", true));

        // The info screen fills its texts asynchronously; the empty days text is the signal to
        // wait on.
        SubstituteInfoActivity info = Robolectric.buildActivity(SubstituteInfoActivity.class).setup().get();
        TextView left = (TextView) info.findViewById(R.id.time_left_txt);
        waitUntil(() -> left.getText().length() > 0);
        // The expected day count is computed with java.time from today to the service end, so the
        // assertion holds on any run day.
        assertEquals(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2035, 12, 31)) + "天", left.getText().toString());
        // The occupied count comes from the stored user's statistics and is shown against a
        // capacity of 10.
        int occupied = PreferencesUtils.readUser(ctx).getVehicleStatistics().getOccupiedPosition();
        assertEquals(occupied + "/10", text(info, R.id.position_txt));
        assertEquals("2024-01-01 - 2035-12-31", text(info, R.id.time_txt));
        assertEquals("10辆车", text(info, R.id.total_position_txt));
    }

    /** Job 20: at most one account a site, a new one bound from the dialog, send; the jobs appear. */
    @Test
    public void distributesToChosenAccounts() {
        TestSupport.newSignedInDealer(ctx);
        // Re-reading the vehicle from the server means the management intent carries the server's
        // version.
        Vehicle v = serverVehicle(createVehicle(vehicle("本田", "飞燕", "2016款", 60000)).getId());
        // Two accounts on the same site, so the one-account-per-site rule can be exercised.
        String first = account("souche"), second = account("souche");
        DistributionManagementActivity dm = management(v);
        ListView jobs = (ListView) dm.findViewById(R.id.list_view);
        jobs.performItemClick(null, 1, 1); // 添加推广网站
        ShadowActivity.IntentForResult chooser = shadowOf(dm).getNextStartedActivityForResult();
        // The controller is kept so the activity can later be sent to the background and back.
        ActivityController<DistributionNewActivity> dnController = Robolectric.buildActivity(DistributionNewActivity.class, chooser.intent).setup();
        DistributionNewActivity dn = dnController.get();
        ExpandableListView sites = (ExpandableListView) dn.findViewById(R.id.expandableListView);
        waitUntil(() -> sites.getExpandableListAdapter() != null
                && sites.getExpandableListAdapter().getGroupCount() == 2); // 看车网, 搜车网

        dn.findViewById(R.id.add_binding_account).performClick();
        waitUntil(() -> dn.getSupportFragmentManager().findFragmentByTag("bindingAccountDialog") != null);
        ((GridView) dn.getSupportFragmentManager().findFragmentByTag("bindingAccountDialog").getView())
                .performItemClick(null, 3, 3); // 赶集网
        Dialog bind = dialogWith(R.id.bind_btn);
        // The username and password are typed after the return, so the bind dialog and its fields
        // must still be the ones shown.
        TestSupport.backgroundAndReturn(dnController); // with both dialogs open
        ((EditText) bind.findViewById(R.id.txt_username)).setText("ganji-user");
        ((EditText) bind.findViewById(R.id.txt_password)).setText("pw");
        bind.findViewById(R.id.bind_btn).performClick();
        // Binding the new account adds its site as a third group.
        waitUntil(() -> sites.getExpandableListAdapter().getGroupCount() == 3);

        // Choosing both accounts of one site keeps only the later one, so the result holds the
        // second account and the new site's account, not the first.
        choose(sites, "souche", 0);
        choose(sites, "souche", 1);
        choose(sites, "ganji", 0);
        shadowOf(dn).clickMenuItem(R.id.action_send);
        Intent chosen = shadowOf(dn).getResultIntent();
        List<CharSequence> ids = chosen.getCharSequenceArrayListExtra("shareAccounts");
        assertTrue(ids.size() == 2 && ids.contains(second) && !ids.contains(first)); // and the ganji one
        // Feeding the chosen ids back starts the distribution; the list then shows the two jobs
        // plus its two other rows, 4 in all.
        shadowOf(dm).receiveResult(chooser.intent, Activity.RESULT_OK, chosen);
        waitUntil(() -> jobs.getAdapter().getCount() == 4);
        assertEquals("发布成功", row(jobs, 1, R.id.dm_error));
        assertEquals("发布成功", row(jobs, 2, R.id.dm_error));

        // The next launch starts with nothing chosen.
        DistributionNewActivity again = Robolectric.buildActivity(DistributionNewActivity.class, chooser.intent).setup().get();
        ExpandableListView sitesAgain = (ExpandableListView) again.findViewById(R.id.expandableListView);
        waitUntil(() -> sitesAgain.getExpandableListAdapter() != null && sitesAgain.getExpandableListAdapter().getGroupCount() == 3);
        choose(sitesAgain, "souche", 0);
        shadowOf(again).clickMenuItem(R.id.action_send);
        assertEquals(Arrays.asList(first), shadowOf(again).getResultIntent().getCharSequenceArrayListExtra("shareAccounts"));
    }

    /** Job 20 in its dialog form: each switch shows its account's choice, also on a row bound again. */
    @Test
    public void distributeDialogSendsTheAccountsSwitchedOn() {
        TestSupport.newSignedInDealer(ctx);
        Vehicle v = serverVehicle(createVehicle(vehicle("本田", "飞燕", "2016款", 60000)).getId());
        String first = account("souche");
        account("souche");
        // The dialog is built directly and given the vehicle id before it is shown.
        VehicleDistributeDialog distribute = new VehicleDistributeDialog();
        distribute.setVehicleId(v.getId());
        distribute.show(management(v).getSupportFragmentManager(), "distribute");
        Dialog dialog = dialogWith(R.id.distribute_btn);
        ListView rows = (ListView) dialog.findViewById(R.id.list_view);
        waitUntil(() -> rows.getAdapter() != null);
        // Rows bound with a null convertView, so each is a standalone view the test can flip and
        // rebind.
        View row0 = rows.getAdapter().getView(0, null, rows), row1 = rows.getAdapter().getView(1, null, rows);
        assertTrue(((Switch) row0.findViewById(R.id.toggle_button)).isChecked());
        Switch second = (Switch) row1.findViewById(R.id.toggle_button);
        // Turning the second switch off and rebinding the same view must keep it off, so the
        // choice is held outside the view.
        second.setChecked(false);
        rows.getAdapter().getView(1, row1, rows); // the row is bound again, as when the list scrolls
        assertFalse(second.isChecked());
        dialog.findViewById(R.id.distribute_btn).performClick();
        // The submitted toast marks the end of the request before the server is queried.
        waitUntil(() -> ctx.getString(R.string.distribution_job_submitted).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> q = new HashMap<>();
        q.put("vehicleId", v.getId());
        // Only the account left switched on gets a job.
        List<DistributionJob> jobs = call((MerchantService s, Callback<DistributionJobsPage> cb) -> s.retrieveDistributionJobs(q, cb), ctx).getItems();
        assertEquals(1, jobs.size());
        assertEquals(first, jobs.get(0).getShareAccount().getId());
    }

    /**
     * Job 21: failed jobs retried the way their last attempt says: edit the vehicle (then restart the
     * edited job), choose the site's model (brand, series, model), restart; then set offline.
     */
    @Test
    public void managementRetriesFailedJobs() {
        TestSupport.newSignedInDealer(ctx);
        // A quoted price of 0 makes the job fail with the missing-quote error shown on row 1.
        Vehicle v = serverVehicle(createVehicle(vehicle("大众", "星途", "2016款 1.6L", 0)).getId());
        // Two accounts on two sites, giving two jobs, each failing for its own reason.
        List<String> accounts = Arrays.asList(account("baixing"), account("che168"));
        call((MerchantService s, Callback<ApiListResult> cb) -> {
            DistributionRequest request = new DistributionRequest();
            request.setVehicleId(v.getId());
            request.setAccountIdList(accounts);
            s.distributeVehicle(request, cb);
        }, ctx);
        DistributionManagementActivity dm = management(v);
        ListView jobs = (ListView) dm.findViewById(R.id.list_view);
        assertEquals(4, jobs.getAdapter().getCount());
        assertEquals("二手车之家", row(jobs, 1, R.id.dm_name));
        assertEquals("车辆信息不完整：请填写报价", row(jobs, 1, R.id.dm_error));
        assertEquals(View.VISIBLE, jobs.getAdapter().getView(1, null, jobs).findViewById(R.id.dm_warning).getVisibility());

        // Tapping the job whose last attempt lacked data opens the vehicle editor, passing the
        // local database row id of this vehicle.
        jobs.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult editor = shadowOf(dm).getNextStartedActivityForResult();
        assertEquals(VehicleEditorStep1Activity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(v.getId(), new ValleNixDBHelper(ctx).findVehicleByRowId(editor.intent.getLongExtra("rowId", 0)).getId());
        // The editor is not run: the price is updated on the server directly and the editor
        // answers RESULT_OK with no data, which restarts the job.
        Vehicle edited = serverVehicle(v.getId());
        edited.getPrice().setQuotedPrice(70000);
        call((MerchantService s, Callback<Vehicle> cb) -> s.updateVehicle(edited, cb), ctx);
        shadowOf(dm).receiveResult(editor.intent, Activity.RESULT_OK, null);
        // After the restart the job fails on the next step and asks for the site's model.
        waitUntil(() -> row(jobs, 1, R.id.dm_error).equals("请选择该网站上对应的车型"));
        assertEquals("已重新提交推广", ShadowToast.getTextOfLatestToast());

        jobs.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult selector = shadowOf(dm).getNextStartedActivityForResult();
        ActivityController<ExternalVehicleModelSelectorActivity> modelsController = Robolectric.buildActivity(
                ExternalVehicleModelSelectorActivity.class, selector.intent).setup();
        ExternalVehicleModelSelectorActivity models = modelsController.get();
        // the app goes to the background with the brands shown, and comes back
        waitUntil(() -> !((SelectorWithHeaderFragment) models.getFragmentManager().findFragmentByTag("levelOne")).getItems().isEmpty());
        TestSupport.backgroundAndReturn(modelsController);
        List<SelectorItem> brands = pick(models, "levelOne", "大众");
        // Brand items are grouped by initial-letter headers in sorted order.
        assertEquals("D", brands.get(0).getHeader()); // 大众 before 丰田 (F)
        assertEquals("F", brands.get(1).getHeader());
        pick(models, "levelTwo", "星途");
        pick(models, "levelThree", "2016款 1.4L 自动 豪华型");
        // The selector returns the chosen model's id, which management uses to restart the job.
        assertEquals("che168-1002", shadowOf(models).getResultIntent().getStringExtra("modelId"));
        shadowOf(dm).receiveResult(selector.intent, Activity.RESULT_OK, shadowOf(models).getResultIntent());
        waitUntil(() -> row(jobs, 1, R.id.dm_error).equals("发布成功"));

        // The toast count is taken first, because the expected toast text may already be the
        // latest one.
        int toasts = ShadowToast.shownToastCount();
        jobs.performItemClick(null, 2, 2); // 百姓网: restart_job, still unavailable
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("已重新提交推广", ShadowToast.getTextOfLatestToast());
        // Setting offline from management is accepted with the dialog's fields left empty.
        dm.findViewById(R.id.dm_set_offline).performClick();
        dialogWith(R.id.bid_price).findViewById(R.id.action_btn).performClick();
        // Once offline, the list has one row fewer and row 1 shows the removal text; the
        // set-offline button is hidden.
        waitUntil(() -> jobs.getAdapter().getCount() == 3 && row(jobs, 1, R.id.dm_error).equals("已从网站下架"));
        assertEquals(View.GONE, dm.findViewById(R.id.dm_set_offline).getVisibility());
        assertTrue(serverVehicle(v.getId()).getStatus().isOffline());
    }

    /** Waits for the selector level's list to hold this item, taps it, and returns the list. */
    private static List<SelectorItem> pick(ExternalVehicleModelSelectorActivity a, String level, String name) {
        // One-element holder, because the lambda cannot assign a local variable.
        SelectorWithHeaderFragment[] f = new SelectorWithHeaderFragment[1];
        waitUntil(() -> {
            f[0] = (SelectorWithHeaderFragment) a.getFragmentManager().findFragmentByTag(level);
            return f[0] != null && f[0].getView() != null && !f[0].getItems().isEmpty();
        });
        List<SelectorItem> items = f[0].getItems();
        StickyListHeadersListView list = (StickyListHeadersListView) f[0].getView().findViewById(R.id.stickyHeaderListView);
        // Item index is used as the position in the wrapped list, which holds the items without
        // the sticky headers; every item with a matching label is tapped.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getLabel().equals(name)) {
                list.getWrappedList().performItemClick(null, i, i);
            }
        }
        return items;
    }

    /** Taps a site's account row in the new-distribution list. */
    private static void choose(ExpandableListView sites, String site, int child) {
        // Finds each group whose site key matches and converts the packed child position to a flat
        // list position before clicking.
        for (int g = 0; g < sites.getExpandableListAdapter().getGroupCount(); g++) {
            if (site.equals(((ThirdPartyWebsite) sites.getExpandableListAdapter().getGroup(g)).getKey())) {
                sites.performItemClick(new View(sites.getContext()), sites.getFlatListPosition(
                        ExpandableListView.getPackedPositionForChild(g, child)), 0);
            }
        }
    }

    private static String row(ListView jobs, int position, int viewId) {
        // Binds a fresh row every time, so the text reflects the adapter's current data.
        return ((TextView) jobs.getAdapter().getView(position, null, jobs).findViewById(viewId)).getText().toString();
    }

    private DistributionManagementActivity management(Vehicle v) {
        // The id and the vehicle are both passed; the wait for the refresh to stop means the jobs
        // are loaded.
        Intent intent = new Intent().putExtra("vehicleId", v.getId()).putExtra("vehicle", v);
        DistributionManagementActivity dm = Robolectric.buildActivity(DistributionManagementActivity.class, intent).setup().get();
        waitUntil(() -> !((SwipeRefreshLayout) dm.findViewById(R.id.swipeRefresh)).isRefreshing());
        return dm;
    }

    private String account(String site) {
        // Creates a private account with fixed credentials on the server and returns its id.
        ShareAccount a = new ShareAccount(site, "private");
        a.setUsername("user");
        a.setPassword("pw");
        return call((MerchantService s, Callback<ShareAccount> cb) -> s.createShareAccount(a, cb), ctx).getId();
    }

    /** Home, once its user summary is shown with this substitute state. */
    private static HomeActivity home(String substituteState) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView state = (TextView) home.findViewById(R.id.substituted_count_txt);
        Button button = (Button) home.findViewById(R.id.daiyunying_btn);
        // Either the state label or the button may carry the text, depending on the user's state.
        waitUntil(() -> substituteState.equals(state.getText().toString())
                || substituteState.equals(button.getText().toString()));
        // Started intents are drained so later getNextStartedActivity calls see only the taps
        // under test.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drops what Home opened by itself (the profile guide of an incomplete profile)
        }
        return home;
    }

    /**
     * -1 selects the substitute button; other values are positions in Home's grid.
     */
    private static final int SUBSTITUTE_BUTTON = -1, PROMOTE_TILE = 1, SUBSTITUTE_TILE = 2;

    /** Taps Home's substitute button or a tile of its grid, which must start this screen. */
    private static Intent assertOpens(Class<?> screen, HomeActivity home, int tile) {
        if (tile == SUBSTITUTE_BUTTON) {
            home.findViewById(R.id.daiyunying_btn).performClick();
        } else {
            ((GridView) home.findViewById(R.id.main_grid_view)).performItemClick(null, tile, tile);
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the item with this id in the context menu the long press opened. */
    private static void chooseContextItem(int id) {
        // Robolectric shows the context menu as an AlertDialog whose list items are the MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Reached only when no item has this id.
        throw new AssertionError("not in the context menu: " + id);
    }

    /** The dialog shown last, once it holds this view. */
    private static Dialog dialogWith(int viewId) {
        // The latest dialog may still be an earlier one, so the wait lasts until it holds the
        // view.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Fills the EditText of an included price row. */
    private static void type(View row, String text) {
        ((EditText) row.findViewById(R.id.editText)).setText(text);
    }

    /**
     * Always a fresh server copy, never the object held by the UI.
     */
    private Vehicle serverVehicle(String id) {
        Map<String, String> q = new HashMap<>();
        q.put("id", id);
        return call((MerchantService s, Callback<Vehicle> cb) -> s.getVehicle(q, cb), ctx);
    }

    private static ViewPager pager(PromoteVehiclesActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** The list of the online or offline page, waiting for the pager's current fragments. */
    private static ListView list(PromoteVehiclesActivity activity, boolean offline) {
        // Scans the fragments on every poll; fragments being removed are skipped, and the last
        // match wins.
        ListView[] found = new ListView[1];
        waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f.getArguments().getBoolean("offline") == offline && f.getView() != null && !f.isRemoving()) {
                    found[0] = (ListView) f.getView().findViewById(R.id.list_view);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The first vehicle the page lists, or null. */
    private static String firstRowId(PromoteVehiclesActivity activity, boolean offline) {
        ListView list = list(activity, offline);
        // The footer always counts, so a count of 1 means an empty page and gives null.
        return list.getAdapter().getCount() > 1 ? ((Vehicle) list.getAdapter().getItem(0)).getId() : null;
    }

    private static Vehicle vehicle(String brand, String series, String saleName, int quotedPrice) {
        Vehicle v = new Vehicle();
        v.getSpec().setBrand(brand);
        v.getSpec().setSeries(series);
        v.getSpec().setSaleName(saleName);
        // The quoted price is an integer amount, shown in units of 10,000 by the lists and
        // dialogs.
        v.getPrice().setQuotedPrice(quotedPrice);
        return v;
    }

    private Vehicle createVehicle(Vehicle v) {
        return call((MerchantService s, Callback<Vehicle> cb) -> s.createVehicle(v, cb), ctx);
    }
}
