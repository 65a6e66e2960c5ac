/*
 * Exercises the CRM list, its search and contact details, the statistics menu with the
 * WebViewActivity it opens, and incoming chat messages, all through Robolectric against the test
 * backend. Tests that need seeded data sign in as the seeded dealer; the others use a new dealer,
 * and addContact gives that dealer contacts by reflection into the backend's store. List sizes are
 * read through contacts(), which leaves out footer views, and the footer's load button is checked
 * for paging. The chat test logs in to the chat SDK with credentials from loginHX, hands messages
 * to it through deliver, and then watches the local database for drafts.
 */
package com.vallenix.merchant;

import static com.vallenix.merchant.TestSupport.call;
import static com.vallenix.merchant.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.domain.AuthResponse;
import com.vallenix.merchant.domain.CRMContact;
import com.vallenix.merchant.domain.HXResponse;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.http.MerchantService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import retrofit.Callback;

/**
 * CRM (job 26), statistics and the web view screen (job 27), and chat (job 29).
 * The seeded dealer u1 has the substitute service and the CRM contacts c1-c4.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketCrmAndChatJobsTest {
    /**
     * Application context, also cast to MerchantApplication in the chat test.
     */
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Prepares the backend before each test; each test then chooses which dealer signs in.
        TestSupport.backend();
    }

    @Test
    public void crmListsSearchesAndShowsAContact() {
        TestSupport.signIn(ctx, TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
        CRMActivity crm = Robolectric.buildActivity(CRMActivity.class).setup().get();
        final ListView list = (ListView) crm.findViewById(R.id.contact_list_view);
        // All four seeded contacts fit on one page, so the footer shows no_more straight away.
        waitUntil(() -> contacts(list) == 4);
        assertEquals(ctx.getString(R.string.no_more), loadButton(list).getText().toString());

        // a row: name with the form of address, its badge, text and call buttons
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("张先生", text(row, R.id.contact_name_txt));
        assertEquals("个人", text(row, R.id.contact_type_txt));
        row.findViewById(R.id.send_text_btn).performClick();
        // Both buttons start activities whose data is the contact's mobile prefixed with smsto: or
        // tel:.
        assertEquals("smsto:13611110001", shadowOf(crm).getNextStartedActivity().getDataString());
        row.findViewById(R.id.call_btn).performClick();
        assertEquals("tel:13611110001", shadowOf(crm).getNextStartedActivity().getDataString());

        // search by surname; collapsing the search lists everybody again
        MenuItem search = shadowOf(crm).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("刘", true);
        // Submitting the query (second argument true) searches by surname; exactly one seeded
        // contact, c2, matches.
        waitUntil(() -> contacts(list) == 1);
        assertEquals("c2", ((CRMContact) list.getItemAtPosition(0)).getId());
        search.collapseActionView();
        // Collapsing the action view drops the query and reloads all four.
        waitUntil(() -> contacts(list) == 4);

        list.performItemClick(null, 0, 0);
        Intent toDetails = shadowOf(crm).getNextStartedActivity();
        // The details screen is keyed by the contact id passed as the customerId extra.
        assertEquals("c1", toDetails.getStringExtra("customerId"));
        CRMContactDetailsActivity details = details(toDetails, "张");
        assertEquals("先生", text(details, R.id.contact_gender_txt));
        assertEquals("13611110001", text(details, R.id.contact_mobile_txt));
        assertEquals("门店到访", text(details, R.id.contact_origin_txt));
        ViewGroup records = (ViewGroup) details.findViewById(R.id.contact_records_container);
        // This contact has two records; the first shows the vehicle description, and its date text
        // is checked only by its year prefix.
        assertEquals(2, records.getChildCount());
        assertEquals("大众 星途 2016款 1.4L 自动 豪华型", text(records.getChildAt(0), R.id.record_content_txt));
        assertTrue(text(records.getChildAt(0), R.id.record_content_date).startsWith("2024"));
        details.findViewById(R.id.send_text_btn).performClick();
        Intent sms = shadowOf(details).getNextStartedActivity();
        assertEquals("smsto:13611110001", sms.getDataString());
        // From details, the sms intent also carries the number in the address extra, and the call
        // intent uses ACTION_DIAL, which opens the dialer without placing the call.
        assertEquals("13611110001", sms.getStringExtra("address"));
        details.findViewById(R.id.call_btn).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13611110001", dial.getDataString());
    }

    @Test
    public void crmPagesTheListAndTheSearch() throws Exception {
        // A new dealer starts with no contacts, so the counts below are exactly the ones added.
        AuthResponse me = TestSupport.newSignedInDealer(ctx);
        for (int i = 0; i < 21; i++) {
            // Mobiles are 1361234 plus a four-digit index (i = 7 gives 13612340007), so each one,
            // and the id built from it, is distinct.
            addContact(me.getUserId(), "王" + i, "1361234" + String.format("%04d", i));
        }
        // 21 contacts match 王 and one does not, 22 in all, so page one shows 20.
        addContact(me.getUserId(), "李", "13699990000");
        CRMActivity crm = Robolectric.buildActivity(CRMActivity.class).setup().get();
        final ListView list = (ListView) crm.findViewById(R.id.contact_list_view);
        waitUntil(() -> contacts(list) == 20);
        Button load = loadButton(list);
        assertTrue(load.isEnabled());
        // a "load more" lost to the network is asked for again on the next tap
        TestSupport.withLostNetwork(load::performClick);
        load.performClick();
        // The retried tap loads the remaining 2 and, with nothing left, disables the button.
        waitUntil(() -> contacts(list) == 22);
        assertFalse(load.isEnabled());

        // "load more" pages the search while it is open
        MenuItem search = shadowOf(crm).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("王", true);
        // The search restarts at its first page: 20 of the 21 matches.
        waitUntil(() -> contacts(list) == 20);
        load.performClick();
        // Load more stays within the search, adding its 21st match rather than the unfiltered
        // list's next page.
        waitUntil(() -> contacts(list) == 21);
        assertFalse(load.isEnabled());
        search.collapseActionView();
        waitUntil(() -> contacts(list) == 20);
        // After collapsing, the full list is back at page one with more to load.
        assertTrue(load.isEnabled());
    }

    @Test
    public void contactDetailsWithoutRecordsOrUnknown() {
        TestSupport.signIn(ctx, TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
        // This seeded contact has no records, so the container stays empty.
        CRMContactDetailsActivity noRecords = details(new Intent().putExtra("customerId", "c4"), "孙");
        assertEquals("女士", text(noRecords, R.id.contact_gender_txt));
        assertEquals(0, ((ViewGroup) noRecords.findViewById(R.id.contact_records_container)).getChildCount());

        CRMContactDetailsActivity unknown = Robolectric.buildActivity(CRMContactDetailsActivity.class,
                new Intent().putExtra("customerId", "c999")).setup().get();
        // An unknown id ends in a toast, and with no contact loaded the call button starts
        // nothing.
        waitUntil(() -> "客户不存在".equals(ShadowToast.getTextOfLatestToast()));
        unknown.findViewById(R.id.call_btn).performClick();
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    @Test
    public void statisticsChartsAndTheWebViewScreen() {
        // The chart URLs end with the signed-in user's id.
        AuthResponse u1 = TestSupport.signIn(ctx, TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
        DataStatisticsActivity stats = Robolectric.buildActivity(DataStatisticsActivity.class).setup().get();
        ListView rows = (ListView) stats.findViewById(R.id.menu_list_view);
        // Row 0 is the customer chart and row 1 the inventory chart; both pass their URL in the
        // url extra.
        rows.performItemClick(null, 0, 0);
        Intent customerChart = shadowOf(stats).getNextStartedActivity();
        assertEquals("http://chart.merchant-stats.example/crm/" + u1.getUserId(), customerChart.getStringExtra("url"));
        rows.performItemClick(null, 1, 1);
        Intent vehiclesChart = shadowOf(stats).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), vehiclesChart.getComponent().getClassName());
        assertEquals("http://chart.merchant-stats.example/inventory/" + u1.getUserId(), vehiclesChart.getStringExtra("url"));

        // without the substitute service the customer chart is its introduction
        TestSupport.newSignedInDealer(ctx);
        // A new dealer lacks the substitute service, so row 0 opens SubstituteIntroActivity
        // instead of a chart.
        stats = Robolectric.buildActivity(DataStatisticsActivity.class).setup().get();
        ((ListView) stats.findViewById(R.id.menu_list_view)).performItemClick(null, 0, 0);
        assertEquals(SubstituteIntroActivity.class.getName(), shadowOf(stats).getNextStartedActivity().getComponent().getClassName());

        // the web view: the page, its history buttons, refresh, and sms:/tel: links to the system
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, vehiclesChart).setup().get();
        WebView page = (WebView) web.findViewById(R.id.webView);
        // WebViewActivity loads the url extra of the intent it was started with.
        assertEquals(vehiclesChart.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
        // Two history entries give the page somewhere to go back to and forward from, so the
        // buttons' calls can be counted.
        shadowOf(page).pushEntryToHistory(vehiclesChart.getStringExtra("url"));
        shadowOf(page).pushEntryToHistory("http://chart.merchant-stats.example/inventory/detail");
        web.findViewById(R.id.web_back_btn).performClick();
        // Each button makes exactly one WebView call: back, forward, reload.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        web.findViewById(R.id.web_forward_btn).performClick();
        assertEquals(1, shadowOf(page).getGoForwardInvocations());
        web.findViewById(R.id.web_refresh_btn).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        // sms: and tel: links are not loaded in the page; the client returns true and hands them
        // to the system as smsto: and ACTION_DIAL intents, as the details screen does.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sms:10086"));
        Intent sms = shadowOf(web).getNextStartedActivity();
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("10086", sms.getStringExtra("address"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:10086"));
        Intent dial = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While there is history to go back to, the back key goes back instead of closing the
        // screen.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, shadowOf(page).getGoBackInvocations());
        assertFalse(web.isFinishing());
        // The key's goBack left no earlier entry, so this press finishes the activity.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(web.isFinishing());
    }

    @Test
    public void chatMessageWithAVehicleBecomesALocalDraft() {
        TestSupport.newSignedInDealer(ctx);
        // The chat login credentials come from the merchant service for the signed-in dealer.
        HXResponse hx = call((MerchantService s, Callback<HXResponse> cb) -> s.loginHX(cb), ctx);
        EMChatManager.getInstance().login(hx.getUsername(), hx.getPassword(), null);
        // low memory, twice, leaves the new-message receiver in place
        ((MerchantApplication) ctx).onLowMemory();
        ((MerchantApplication) ctx).onLowMemory();

        // A message carrying vehicleId v1 makes the app copy that vehicle into a local draft.
        deliver("buyer", "v1");
        final ValleNixDBHelper db = new ValleNixDBHelper(ctx);
        waitUntil(() -> db.findAllLocalVehicles().size() == 1);
        // The draft has no server id, keeps its source in modifyFrom and carries the source
        // vehicle's brand.
        Vehicle draft = db.findVehicleByRowId(db.findAllLocalVehicles().get(0).get_id());
        assertNull(draft.getId());
        assertEquals("v1", draft.getModifyFrom());
        assertEquals("大众", draft.getSpec().getBrand());
        // The application also flags that a message has arrived.
        assertTrue(((MerchantApplication) ctx).isHasMessge());

        // with the buyer's conversation open, the buyer's next message reaches it too
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // Reaches the message list by view position; it already shows the message delivered above.
        ListView messages = (ListView) ((ViewGroup) ((ViewGroup) chat.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(1, messages.getCount());
        deliver("buyer", "v2");
        // The second message reaches the open list at once, during the looper idle inside deliver.
        assertEquals(2, messages.getCount());
        chat.pause().stop().destroy();
        // The second vehicle is stored as a draft too, even though the chat screen was open when
        // it arrived.
        waitUntil(() -> db.findAllLocalVehicles().size() == 2);

        // a message without a vehicle stores nothing
        deliver("buyer", null);
        // Checked straight after deliver's idle: no draft is added.
        assertEquals(2, db.findAllLocalVehicles().size());
    }

    private void deliver(String from, String vehicleId) {
        // Sent from the given user to whoever is logged in, always with the same text; only the
        // vehicleId attribute differs.
        EMMessage m = new EMMessage(EMMessage.ChatType.Chat, from, EMChatManager.getInstance().getCurrentUser(), "这台车还在吗");
        if (vehicleId != null) {
            m.setAttribute("vehicleId", vehicleId);
        }
        EMChatManager.getInstance().deliverIncomingMessage(ctx, m);
        // Runs what the delivery posted to the main thread before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The backend has no endpoint that creates CRM contacts, so they are put into its store. */
    private static void addContact(String ownerId, String name, String mobile) throws Exception {
        // Reads the backend's private api field by reflection; its contacts list is where the
        // added contacts are read from.
        Object api = field(TestSupport.backend(), "api");
        // Fields shared by every added contact, written in single-quoted JSON that Gson's lenient
        // parser accepts.
        JsonObject c = JsonParser.parseString("{sex:'男',merchant:false,origin:'门店到访',recordList:[]}").getAsJsonObject();
        // The id is built from the mobile, so distinct mobiles give distinct ids.
        c.addProperty("id", "c-" + mobile);
        c.addProperty("ownerId", ownerId);
        c.addProperty("name", name);
        c.addProperty("mobile", mobile);
        // Holds the api object's monitor while the list changes, so code that synchronizes on the
        // same object never sees a half-done add.
        synchronized (api) {
            @SuppressWarnings("unchecked")
            List<JsonObject> contacts = (List<JsonObject>) field(api, "contacts");
            contacts.add(c);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses, so the
        // field must be declared there.
        Field f = owner.getClass().getDeclaredField(name);
        // Needed because the fields read here are private.
        f.setAccessible(true);
        return f.get(owner);
    }

    private static int contacts(ListView list) {
        // Adapter counts include footer views, and subtracting them leaves just the contacts.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static Button loadButton(ListView list) {
        // The first footer holds the load-more button.
        return (Button) shadowOf(list).getFooterViews().get(0).findViewById(R.id.load_btn);
    }

    /** A contact's details screen, once its name has come. */
    private static CRMContactDetailsActivity details(Intent intent, String name) {
        CRMContactDetailsActivity details = Robolectric.buildActivity(CRMContactDetailsActivity.class, intent).setup().get();
        // Waits for the name to arrive from the server, then checks that it is the expected one.
        waitUntil(() -> text(details, R.id.contact_name_txt).length() > 0);
        assertEquals(name, text(details, R.id.contact_name_txt));
        return details;
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window, so any view on the screen can be read.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
