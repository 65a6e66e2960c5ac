/*
 * Drives the market screen and the vehicle page through Robolectric for a signed-in dealer. Each
 * test checks that every filter, sort and paging step reaches the server and that the list then
 * shows only matching vehicles. Every action that starts a search is followed by waitForSearch,
 * which polls until the progress dialog closes, so the asserts see the answered page. Selector
 * screens are built from the intent the market started, and their result intents are fed back with
 * receiveResult to complete the round trip. Favourites are set and checked directly through
 * MerchantService calls, so what the screens show can be compared with what the server holds.
 */
package com.vallenix.merchant;

import static com.vallenix.merchant.TestSupport.call;
import static com.vallenix.merchant.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenix.merchant.domain.FavouriteVehicle;
import com.vallenix.merchant.domain.SearchResponse;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.domain.VehicleModel;
import com.vallenix.merchant.http.MerchantService;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Market search (job 24) and favourites (job 25), against the backend replacement: the seeded
 * market holds v1-v5 (v1: 大众, 68000 yuan, 52000 km, 上海市, registered 2016-06, dealer 明达汽车).
 */
@RunWith(RobolectricTestRunner.class)
public class MarketAndFavouritesJobsTest {
    /**
     * Application context, set before every test; it also resolves expected strings and is passed
     * to each service call.
     */
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Each test starts from a newly created dealer, so the favourites test's counts depend
        // only on the favourites it adds itself.
        TestSupport.newSignedInDealer(ctx);
    }

    @Test
    public void searchWithFiltersAndFavouriteTheVehicleFound() {
        // The controller is kept because the end of the test backgrounds and recreates this same
        // activity.
        ActivityController<KancheVehiclesActivity> controller = Robolectric.buildActivity(KancheVehiclesActivity.class).setup();
        KancheVehiclesActivity market = controller.get();
        // The first, unfiltered search runs on setup; waiting for it keeps its dialog from being
        // taken for a later search's.
        waitForSearch();

        // brand: 大众, then its series level left "unlimited"
        market.findViewById(R.id.brand_filter_btn).performClick();
        Intent toSelector = shadowOf(market).getNextStartedActivityForResult().intent;
        VehicleModelSelectorActivity selector = Robolectric.buildActivity(VehicleModelSelectorActivity.class, toSelector).setup().get();
        clickModel(selector, "brandSelector", "大众", false);
        // Picking the brand moves the selector to its series level, and taking that level's
        // unlimited row keeps the whole brand, so the button shows just the brand name.
        clickModel(selector, "seriesSelector", "大众", true);
        shadowOf(market).receiveResult(toSelector, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        waitForSearch();
        assertEquals("大众", text(market.getWindow().getDecorView(), R.id.brand_filter_btn));

        pick(market, R.id.price_filter_btn, "5-10万");
        pick(market, R.id.mileage_filter_btn, "3-6万公里");
        pick(market, R.id.age_filter_btn, "10年以上");
        market.findViewById(R.id.area_filter_btn).performClick();
        Intent toAreas = shadowOf(market).getNextStartedActivityForResult().intent;
        AreaSelectorActivity areas = Robolectric.buildActivity(AreaSelectorActivity.class, toAreas).setup().get();
        final ListView provinces = (ListView) areas.getFragmentManager().findFragmentByTag("levelOne").getView().findViewById(R.id.listView);
        // Waits until the province list has loaded more than one row before clicking by text.
        waitUntil(() -> provinces.getCount() > 1);
        shadowOf(provinces).clickFirstItemContainingText("上海市");
        shadowOf(market).receiveResult(toAreas, Activity.RESULT_OK, shadowOf(areas).getResultIntent());
        waitForSearch();

        assertTrue(ids(market).contains("v1"));
        // Registration dates are compared as yyyy-MM-dd strings, which sort in date order because
        // every field is zero-padded; the filter means registered on or before the day ten years
        // ago.
        String tenYearsAgo = new DateTime().minusYears(10).toString("yyyy-MM-dd");
        for (Vehicle v : rows(market)) {
            assertEquals("大众", v.getSpec().getBrand());
            // The price band is checked as 50000..100000 and the mileage band as 30000..60000,
            // both inclusive at each end.
            assertTrue(v.getPrice().getQuotedPrice() >= 50000 && v.getPrice().getQuotedPrice() <= 100000);
            assertTrue(v.getSummary().getMileage() >= 30000 && v.getSummary().getMileage() <= 60000);
            String registered = v.getVehicleDate().getRegistrationDate();
            // A vehicle without a registration date passes the age check.
            assertTrue(registered == null || registered.isEmpty() || registered.substring(0, 10).compareTo(tenYearsAgo) <= 0);
            assertEquals("92", v.getAddress().getProvinceCode());
        }

        // the row, and the vehicle page it opens, whose action adds and removes the favourite
        ListView list = (ListView) market.findViewById(R.id.list_view);
        // Builds the v1 row from its index among the vehicle items; 68000 yuan shows as
        // 68000/10000 = 6.80万 and 52000 km as 5.20万公里, both with two decimals.
        View row = list.getAdapter().getView(ids(market).indexOf("v1"), null, list);
        assertEquals("￥6.80万", text(row, R.id.price));
        assertEquals("2016年/5.20万公里", text(row, R.id.subtitle));
        assertEquals("明达汽车", text(row, R.id.merchant_name));
        // Tapping the row starts the vehicle page with the URL the current app config gives for
        // that id.
        list.performItemClick(null, ids(market).indexOf("v1"), 0);
        Intent toPage = shadowOf(market).getNextStartedActivity();
        assertEquals(MerchantService.CurrentAppConfig.getVehicleUrl("v1"), toPage.getStringExtra("url"));
        KancheVehicleWebViewActivity page = openPage(toPage);
        assertEquals(toPage.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.kanche_web_view)).getLastLoadedUrl());
        // The same menu action toggles: the first tap adds, the second removes, and each state is
        // confirmed on the server rather than on screen.
        toggleFavourite(page, R.string.favourite_added);
        assertTrue(isFavourite("v1"));
        toggleFavourite(page, R.string.favourite_removed);
        assertFalse(isFavourite("v1"));

        // with a filter open the app goes to the background and comes back, then the screen is
        // rebuilt (a rotation, say): the filter still lists its choices
        market.findViewById(R.id.price_filter_btn).performClick();
        // The price dialog is left open across the pause/stop cycle and the rebuild; idling the
        // main looper lets the restored dialog fragment be recreated before it is looked up by
        // tag.
        TestSupport.backgroundAndReturn(controller);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment rebuilt = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("selectorDialog");
        assertTrue(((AdapterView<?>) rebuilt.getDialog().findViewById(R.id.grid_view)).getCount() > 0);
    }

    @Test
    public void pagesSortsAndClearsTheFilters() throws Exception {
        // 21 vehicles is one more than a page of 20, so a second page exists whatever the seeded
        // market holds.
        for (int i = 0; i < 21; i++) {
            final Vehicle v = new Vehicle();
            v.getSpec().setBrand("宝马");
            v.getPrice().setQuotedPrice(300000 + i);
            call((MerchantService s, Callback<Vehicle> cb) -> s.createVehicle(v, cb), ctx);
        }
        // The unfiltered total from the server bounds what two pages can show.
        int count = call((MerchantService s, Callback<SearchResponse> cb) -> s.searchVehicles(new HashMap<String, String>(), cb), ctx).getCount();
        KancheVehiclesActivity market = Robolectric.buildActivity(KancheVehiclesActivity.class).setup().get();
        waitForSearch();
        Button load = (Button) shadowOf((ListView) market.findViewById(R.id.list_view)).getFooterViews().get(0).findViewById(R.id.load_btn);
        assertEquals(20, rows(market).size());
        assertTrue(load.isEnabled());
        // The tap made while the network is lost must not advance the page: after the retry the
        // list holds exactly min(count, 40) rows, e.g. 40 when the five seeded plus 21 created
        // give 26.
        TestSupport.withLostNetwork(load::performClick);
        load.performClick();
        waitForSearch();
        assertEquals(Math.min(count, 40), rows(market).size());
        // The button stays enabled only while the server has more than the rows shown.
        assertEquals(rows(market).size() < count, load.isEnabled());

        // a new choice starts again from the first page, in its order
        pick(market, R.id.sort_btn, "价格最低");
        List<Vehicle> cheapestFirst = rows(market);
        assertEquals(20, cheapestFirst.size());
        for (int i = 1; i < cheapestFirst.size(); i++) {
            assertTrue(cheapestFirst.get(i - 1).getPrice().getQuotedPrice() <= cheapestFirst.get(i).getPrice().getQuotedPrice());
        }
        // Under this band the list is empty and the footer shows the no_more text instead of
        // offering another page.
        pick(market, R.id.price_filter_btn, "3万以下");
        assertTrue(rows(market).isEmpty());
        assertEquals(ctx.getString(R.string.no_more), load.getText().toString());

        // clearing the choices lists the market again
        market.findViewById(R.id.clear_filter_btn).performClick();
        waitForSearch();
        assertEquals(20, rows(market).size());
        // Clearing resets each filter button to its default label, checked here for price.
        assertEquals(ctx.getString(R.string.filter_label_price), text(market.getWindow().getDecorView(), R.id.price_filter_btn));
    }

    @Test
    public void favouritesListOpensAndRemoves() {
        favourite("v1");
        favourite("v3");
        ActivityController<KancheFavouritesActivity> controller = Robolectric.buildActivity(KancheFavouritesActivity.class).setup();
        KancheFavouritesActivity favourites = controller.get();
        final ListView list = (ListView) favourites.findViewById(R.id.favourites_list_view);
        // The adapter count includes the load footer, so 3 means both favourites have arrived.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // v3, favourited last, is listed first.
        assertEquals("v3", ((FavouriteVehicle) list.getItemAtPosition(0)).getVehicle().getId());

        // long press, then the context menu's remove
        shadowOf(Looper.getMainLooper()).idle();
        list.showContextMenuForChild(list.getChildAt(0));
        // The context menu appears as an AlertDialog whose first item removes the favourite.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // One favourite plus the footer remain.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(ctx.getString(R.string.favourite_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(isFavourite("v3"));

        // the one left opens its page, where it is removed; the list is empty on return
        list.performItemClick(null, 0, 0);
        Intent toPage = shadowOf(favourites).getNextStartedActivity();
        assertEquals(MerchantService.CurrentAppConfig.getVehicleUrl("v1"), toPage.getStringExtra("url"));
        KancheVehicleWebViewActivity page = openPage(toPage);
        assertEquals(ctx.getString(R.string.favourite_remove),
                shadowOf(page).getOptionsMenu().findItem(R.id.action_favourite).getTitle().toString());
        toggleFavourite(page, R.string.favourite_removed);
        // Pausing and resuming the list screen reloads it, which brings in the removal made on the
        // page; a count of 1 is the footer alone.
        controller.pause().resume();
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.favourites_empty_txt).getVisibility());
        // With no favourites the empty text shows and the load button is hidden.
        assertEquals(View.GONE, shadowOf(list).getFooterViews().get(0).findViewById(R.id.load_btn).getVisibility());
    }

    /** The page shows its favourite action once the server has said whether it is one. */
    private static KancheVehicleWebViewActivity openPage(Intent intent) {
        final KancheVehicleWebViewActivity page = Robolectric.buildActivity(KancheVehicleWebViewActivity.class, intent).setup().get();
        waitUntil(() -> shadowOf(page).getOptionsMenu().findItem(R.id.action_favourite).isVisible());
        return page;
    }

    private void toggleFavourite(KancheVehicleWebViewActivity page, int toast) {
        // Clearing earlier toasts stops the wait below from being met by a toast with the same
        // text from an earlier toggle.
        ShadowToast.reset();
        shadowOf(page).clickMenuItem(R.id.action_favourite);
        waitUntil(() -> ctx.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void favourite(final String vehicleId) {
        // Adds the favourite directly on the server, without the UI.
        call((MerchantService s, Callback<FavouriteVehicle> cb) -> s.createFavourite(vehicleParams(vehicleId), cb), ctx);
    }

    private boolean isFavourite(final String vehicleId) {
        // Anything but TRUE under result, including a missing key, counts as not a favourite.
        return Boolean.TRUE.equals(call((MerchantService s, Callback<Map<String, Boolean>> cb) ->
                s.checkFavourite(vehicleParams(vehicleId), cb), ctx).get("result"));
    }

    private static Map<String, String> vehicleParams(String vehicleId) {
        return new HashMap<String, String>(Collections.singletonMap("vehicleId", vehicleId));
    }

    /** Each search shows a progress dialog until the server has answered. */
    private static void waitForSearch() {
        // The latest dialog is whichever was shown last, so this waits only on a search whose
        // dialog has already appeared.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens a filter's selector dialog and picks the item with this label. */
    private static void pick(KancheVehiclesActivity market, int buttonId, String label) {
        market.findViewById(buttonId).performClick();
        // Idling runs the fragment transaction so the selectorDialog fragment exists when it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) market.getSupportFragmentManager().findFragmentByTag("selectorDialog");
        AdapterView<?> grid = (AdapterView<?>) dialog.getDialog().findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getCount(); i++) {
            // Grid items are maps with a label key, matched exactly against the text the filter
            // button will then show.
            if (label.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("label"))) {
                grid.performItemClick(null, i, i);
                waitForSearch();
                assertEquals(label, text(market.getWindow().getDecorView(), buttonId));
                return;
            }
        }
        // A label the grid does not offer fails the test instead of picking nothing.
        throw new AssertionError("no " + label);
    }

    /** Clicks the first row of a model selector level with this brand (its "unlimited" row, or not). */
    private static void clickModel(VehicleModelSelectorActivity selector, String level, String brand, boolean unlimited) {
        // The level's fragment is added asynchronously and gets its view only later; both must
        // exist before the list is read.
        waitUntil(() -> selector.getFragmentManager().findFragmentByTag(level) != null
                && selector.getFragmentManager().findFragmentByTag(level).getView() != null);
        // Waits for the loading dialog to close so the list holds its models.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The sticky-header view wraps a plain ListView, whose positions are the ones clicked.
        ListView list = ((StickyListHeadersListView) selector.getFragmentManager().findFragmentByTag(level)
                .getView().findViewById(R.id.stickyHeaderListView)).getWrappedList();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Only VehicleModel items count; a model whose id is -200 is treated as the level's
            // unlimited row, and any other id as a concrete one.
            if (item instanceof VehicleModel && brand.equals(((VehicleModel) item).getBrand())
                    && unlimited == (((VehicleModel) item).getId() == -200)) {
                list.performItemClick(null, i, i);
                // Idling lets the click set up the next level or the result before the caller
                // continues.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + brand + " in " + level);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<Vehicle> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        List<Vehicle> rows = new ArrayList<Vehicle>();
        for (int i = 0; i < list.getCount(); i++) {
            // Only Vehicle items are kept, so footer and other non-vehicle positions are skipped.
            if (list.getItemAtPosition(i) instanceof Vehicle) {
                rows.add((Vehicle) list.getItemAtPosition(i));
            }
        }
        return rows;
    }

    private static List<String> ids(Activity activity) {
        List<String> ids = new ArrayList<String>();
        for (Vehicle v : rows(activity)) {
            // Ids keep the list order, so indexOf matches the index in rows().
            ids.add(v.getId());
        }
        return ids;
    }
}
