/*
 * Robolectric tests for the distribution jobs list with its paging and spinner filters, the log
 * screen of one job, and the area selector used by the profile and the market search. distribute()
 * builds the data through the service: one vehicle, one new share account per job, and a single
 * distribute request, so n1 + n2 jobs exist before any screen opens. waitForRows() waits until a
 * row count holds steady with no refresh running, because the spinners' first selections and each
 * filter reload the list asynchronously. pick() drives the selector one level at a time; each
 * level is a SelectorFragment tagged levelOne, levelTwo or levelThree.
 */
package com.vallenix.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallenix.merchant.domain.ApiListResult;
import com.vallenix.merchant.domain.DistributionJob;
import com.vallenix.merchant.domain.DistributionRequest;
import com.vallenix.merchant.domain.ShareAccount;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.domain.ui.ItemConfig;
import com.vallenix.merchant.domain.ui.KVItem;
import com.vallenix.merchant.domain.ui.SelectorItem;
import com.vallenix.merchant.fragments.SelectorFragment;
import com.vallenix.merchant.http.MerchantService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;

/**
 * Job 22 (distribution jobs: entry, paging, filters, one job's history) and job 23 (the area
 * selector as the profile and the market search use it).
 */
@RunWith(RobolectricTestRunner.class)
public class JobsAreaAndShareJobsTest {
    /**
     * The Robolectric application, taken afresh for each test in setUp.
     */
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.backend();
    }

    // ------------------------------------------------------------ job 22

    @Test
    public void distributionJobsPageFilterAndShowOneJobsHistory() {
        TestSupport.newSignedInDealer(ctx);
        // 22 jobs in all, 21 on the first site and 1 on the second: two more than a page of 20.
        distribute(21, "souche", 1, "baixing");

        DataStatisticsActivity stats = Robolectric.buildActivity(DataStatisticsActivity.class).setup().get();
        ListView menu = (ListView) stats.findViewById(R.id.menu_list_view);
        // Position 2 of the statistics menu opens the jobs list.
        menu.performItemClick(null, 2, 2);
        Intent started = shadowOf(stats).getNextStartedActivity();
        assertEquals(DistributionJobsActivity.class.getName(), started.getComponent().getClassName());

        DistributionJobsActivity jobs = Robolectric.buildActivity(DistributionJobsActivity.class, started).setup().get();
        final ListView list = (ListView) jobs.findViewById(R.id.listView);
        // The first page holds 20 jobs, and the footer's load button is enabled.
        waitForRows(list, 20);
        Button load = loadButton(list);
        assertTrue(load.isEnabled());
        load.performClick();
        // The second page adds the last 2, after which the button is disabled and shows the
        // no-more text.
        waitForRows(list, 22);
        assertFalse(loadButton(list).isEnabled());
        assertEquals(jobs.getString(R.string.no_more), loadButton(list).getText().toString());
        shadowOf(jobs).clickMenuItem(R.id.action_refresh); // starts again at the first page
        waitForRows(list, 20);
        assertTrue(loadButton(list).isEnabled());

        // The rejected status filter leaves one job, the one on the second site.
        select((Spinner) jobs.findViewById(R.id.leftSpinner), "rejected");
        waitForRows(list, 1);
        DistributionJob rejected = (DistributionJob) list.getItemAtPosition(0);
        assertEquals("baixing", rejected.getShareAccount().getWebsite());

        list.performItemClick(null, 0, 0);
        Intent history = shadowOf(jobs).getNextStartedActivity();
        assertEquals(DistributionJobLogsActivity.class.getName(), history.getComponent().getClassName());
        // The log screen is keyed by the job's id under shareJobId.
        assertEquals(rejected.getId(), history.getStringExtra("shareJobId"));
        DistributionJobLogsActivity logs = Robolectric.buildActivity(DistributionJobLogsActivity.class, history).setup().get();
        final ListView logList = (ListView) logs.findViewById(R.id.job_logs_list_view);
        waitForRows(logList, 1);
        String header = ((TextView) logs.findViewById(R.id.job_logs_header_txt)).getText().toString();
        // The header names the brand and series set in distribute() along with the site's display
        // name.
        assertTrue(header, header.contains("大众 - 星途") && header.contains("百姓网"));
        // The row view is built straight from the adapter, so the check does not depend on layout.
        TextView status = (TextView) logList.getAdapter().getView(0, null, logList).findViewById(R.id.job_log_status_txt);
        assertEquals(logs.getString(R.string.distribution_job_log_failure), status.getText().toString());
    }

    /** A filter chosen after paging starts again at page 0; the catch-all entry sends no filter. */
    @Test
    public void filterRestartsAtFirstPageAndCatchAllClearsIt() {
        TestSupport.newSignedInDealer(ctx);
        // 24 jobs in all, 22 on the first site and 2 on the second.
        distribute(22, "souche", 2, "baixing");
        DistributionJobsActivity jobs = Robolectric.buildActivity(DistributionJobsActivity.class).setup().get();
        ListView list = (ListView) jobs.findViewById(R.id.listView);
        waitForRows(list, 20);
        loadButton(list).performClick();
        // After one load, all 24 are listed.
        waitForRows(list, 24);

        Spinner websites = (Spinner) jobs.findViewById(R.id.rightSpinner);
        select(websites, "baixing");
        // The website filter goes back to the first page and shows the two second-site jobs. That
        // is fewer than a page, so loading more is off.
        waitForRows(list, 2);
        assertFalse(loadButton(list).isEnabled());
        // The entry whose value is the empty string sends no filter: the first 20 of all jobs
        // return, and loading more is on again.
        select(websites, "");
        waitForRows(list, 20);
        assertTrue(loadButton(list).isEnabled());
    }

    // ------------------------------------------------------------ job 23

    @Test
    public void profileAddressPicksProvinceCityAndDistrict() {
        TestSupport.newSignedInDealer(ctx);
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        final ListView rows = (ListView) profile.findViewById(R.id.listView);
        TestSupport.waitUntil(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // Row 2 is the address row; more than two rows means the profile has loaded.
                return rows.getAdapter() != null && rows.getCount() > 2;
            }
        });
        rows.performItemClick(null, 2, 2);
        ShadowActivity.IntentForResult forResult = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(AreaSelectorActivity.class.getName(), forResult.intent.getComponent().getClassName());

        // The selector is built from the exact intent the profile started, so it gets the same
        // extras.
        ActivityController<AreaSelectorActivity> areaController = Robolectric.buildActivity(AreaSelectorActivity.class, forResult.intent).setup();
        final AreaSelectorActivity area = areaController.get();
        pick(area, "levelOne", "广东省");
        // the app goes to the background with the cities shown, and comes back
        TestSupport.waitUntil(() -> {
            SelectorFragment cities = (SelectorFragment) area.getFragmentManager().findFragmentByTag("levelTwo");
            return cities != null && !cities.getItems().isEmpty();
        });
        // The app goes to the background and returns while the cities show; the next picks check
        // that the selector kept its state.
        TestSupport.backgroundAndReturn(areaController);
        pick(area, "levelTwo", "深圳市");
        pick(area, "levelThree", "南山区");
        // Picking a district, the last of three levels, finishes the selector with OK and all
        // three codes.
        assertTrue(area.isFinishing());
        Intent data = shadowOf(area).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(area).getResultCode());
        assertEquals("93", data.getStringExtra("provinceCode"));
        assertEquals("9302", data.getStringExtra("cityCode"));
        assertEquals("930201", data.getStringExtra("districtCode"));

        // Feeding the result back updates row 2's displayed text and keeps the district code in
        // its extras.
        shadowOf(profile).receiveResult(forResult.intent, Activity.RESULT_OK, data);
        ItemConfig address = (ItemConfig) rows.getItemAtPosition(2);
        assertEquals("广东省深圳市南山区", address.getDisplayValue());
        assertEquals("930201", address.getExtra().get("districtCode"));
    }

    /** The market search asks for provinces only, headed by "unlimited", which answers an empty code. */
    @Test
    public void marketSearchPicksOneProvinceOrUnlimited() {
        TestSupport.newSignedInDealer(ctx);
        KancheVehiclesActivity market = Robolectric.buildActivity(KancheVehiclesActivity.class).setup().get();
        Button areaButton = (Button) market.findViewById(R.id.area_filter_btn);
        areaButton.performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(market).getNextStartedActivityForResult();
        // The market search starts the selector for a result with this request code.
        assertEquals(700, forResult.requestCode);

        AreaSelectorActivity area = Robolectric.buildActivity(AreaSelectorActivity.class, forResult.intent).setup().get();
        // The first province row is the unlimited entry, and picking a province ends the choice at
        // level one.
        assertEquals("不限", pick(area, "levelOne", "北京市").get(0).getLabel());
        assertTrue(area.isFinishing());
        Intent data = shadowOf(area).getResultIntent();
        assertEquals("91", data.getStringExtra("provinceCode"));
        // Only the province level was asked for, so no city code comes back.
        assertNull(data.getStringExtra("cityCode"));
        shadowOf(market).receiveResult(forResult.intent, Activity.RESULT_OK, data);
        // The button then shows the chosen province's label.
        assertEquals("北京市", areaButton.getText().toString());

        area = Robolectric.buildActivity(AreaSelectorActivity.class, forResult.intent).setup().get();
        pick(area, "levelOne", "不限");
        assertEquals("", shadowOf(area).getResultIntent().getStringExtra("provinceCode"));

        // with two levels the city ends the choice, and no district list is asked for
        area = Robolectric.buildActivity(AreaSelectorActivity.class, new Intent(ctx, AreaSelectorActivity.class).putExtra("levels", 2)).setup().get();
        pick(area, "levelOne", "广东省");
        // An unchanged count of shown dialogs after the city pick is this test's sign that no
        // district list was requested.
        int shown = ShadowDialog.getShownDialogs().size();
        pick(area, "levelTwo", "深圳市");
        assertTrue(area.isFinishing());
        assertEquals("9302", shadowOf(area).getResultIntent().getStringExtra("cityCode"));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    // ------------------------------------------------------------ helpers

    /** Waits for the level's rows, clicks the one with that label and returns the rows. */
    private static List<SelectorItem> pick(final AreaSelectorActivity area, final String level, String label) {
        // Waits until the level's fragment is attached, has a view and holds items, since the list
        // can only be clicked then.
        TestSupport.waitUntil(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                SelectorFragment f = (SelectorFragment) area.getFragmentManager().findFragmentByTag(level);
                return f != null && f.getView() != null && !f.getItems().isEmpty();
            }
        });
        SelectorFragment fragment = (SelectorFragment) area.getFragmentManager().findFragmentByTag(level);
        ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        List<SelectorItem> items = fragment.getItems();
        for (int i = 0; i < items.size(); i++) {
            // Labels are matched exactly; the index in the items equals the list position clicked.
            if (items.get(i).getLabel().equals(label)) {
                list.performItemClick(null, i, i);
                // Idles the main looper so the click's work, such as showing the next level or
                // finishing, runs before returning.
                shadowOf(Looper.getMainLooper()).idle();
                // All rows of the level are returned, so a caller can check entries such as the
                // first one.
                return items;
            }
        }
        // Fails naming both the label and the level when the label is not offered.
        throw new AssertionError(label + " not offered in " + level);
    }

    /** Waits for the rows and for the loads to settle (the spinners' first selections reload the list). */
    private static void waitForRows(final ListView list, final int rows) {
        // The swipe refresh view is looked up through the list's activity; when it is absent,
        // loading always counts as false.
        final View refresh = ((Activity) list.getContext()).findViewById(R.id.swipeRefresh);
        final int[] settled = {0};
        TestSupport.waitUntil(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // Each check advances the main looper by 50 ms so that delayed loads can run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                boolean loading = refresh instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) refresh).isRefreshing();
                // The footer is left out of the count. The counter grows on each check that sees
                // the right count with no refresh running, and any other check resets it to 0.
                settled[0] = !loading && list.getCount() - list.getFooterViewsCount() == rows ? settled[0] + 1 : 0;
                // Five checks in a row, at least 250 ms of looper time, so a count that is right
                // only briefly before a pending reload is not accepted.
                return settled[0] >= 5;
            }
        });
    }

    /** The footer's button, wherever the list has scrolled. */
    private static Button loadButton(ListView list) {
        // The footer is the adapter's last position. Building a fresh view for it reads the
        // current state whether or not the footer is on screen.
        return (Button) list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.load_btn);
    }

    /** Selects the spinner entry with that value, as a user's choice does. */
    private static void select(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (value.equals(((KVItem) spinner.getItemAtPosition(i)).getValue())) {
                // setSelection fires the selection listener, as a user's pick would, once the
                // looper runs.
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(value + " not offered");
    }

    /** One vehicle sent with n1 new accounts on site1 and n2 on site2: one job per account. */
    private void distribute(int n1, String site1, int n2, String site2) {
        // The brand and series are what the log header is later checked for.
        Vehicle vehicle = new Vehicle();
        vehicle.getSpec().setBrand("大众");
        vehicle.getSpec().setSeries("星途");
        vehicle.getSpec().setSaleName("2016款 1.4L 自动 豪华型");
        vehicle.getPrice().setQuotedPrice(68000);
        final Vehicle created = TestSupport.call(new TestSupport.ServiceCall<Vehicle>() {
            @Override
            public void run(MerchantService service, Callback<Vehicle> callback) {
                service.createVehicle(vehicle, callback);
            }
        }, ctx);
        final List<String> ids = new ArrayList<String>();
        // Accounts 0 to n1 - 1 go on site1 and the rest on site2; distinct usernames give each one
        // its own account.
        for (int i = 0; i < n1 + n2; i++) {
            final ShareAccount account = new ShareAccount(i < n1 ? site1 : site2, "private");
            account.setUsername("dealer" + i);
            account.setPassword("pw");
            ids.add(TestSupport.call(new TestSupport.ServiceCall<ShareAccount>() {
                @Override
                public void run(MerchantService service, Callback<ShareAccount> callback) {
                    service.createShareAccount(account, callback);
                }
            }, ctx).getId());
        }
        // One distribute request carrying every account id makes one job per account.
        final DistributionRequest request = new DistributionRequest();
        request.setVehicleId(created.getId());
        request.setAccountIdList(ids);
        TestSupport.call(new TestSupport.ServiceCall<ApiListResult>() {
            @Override
            public void run(MerchantService service, Callback<ApiListResult> callback) {
                service.distributeVehicle(request, callback);
            }
        }, ctx);
    }
}
