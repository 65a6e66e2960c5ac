/*
 * Robolectric tests that drive VehicleViewActivity through its whole range of vehicles: a local
 * draft kept in ValleNixDBHelper, and vehicles created on the server through MerchantService with
 * TestSupport.call. Each test signs a dealer in, builds or uploads a vehicle, and hands it to the
 * screen with open. It then clicks the screen's buttons and checks the activity it starts, the
 * dialog it shows, the local database or the server copy fetched back by id. The static field
 * shown keeps the last controller, so a test can pause, save and stop that same screen or take it
 * to the background and back.
 */
package com.vallenix.merchant;

import static com.vallenix.merchant.TestSupport.call;
import static com.vallenix.merchant.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.dialogs.SetToOfflineDialog;
import com.vallenix.merchant.domain.ShareAccount;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.domain.VehicleDescHighlight;
import com.vallenix.merchant.http.MerchantService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import retrofit.Callback;
import retrofit.mime.TypedFile;

/** Job 16: the vehicle view, for a local draft and for a vehicle on the server. */
@RunWith(RobolectricTestRunner.class)
public class VehicleViewJobsTest {

    /**
     * The Robolectric application context, used for the local database, the preferences, resources
     * and every service call.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The last screen opened, to take it to the background and back. */
    private static ActivityController<VehicleViewActivity> shown;

    /**
     * The vehicle is passed through the static setVehicle before the activity is built, because
     * setup runs create, start and resume, and the screen reads it then; the controller is kept in
     * shown for later lifecycle steps.
     */
    private static VehicleViewActivity open(Vehicle v) {
        VehicleViewActivity.setVehicle(v);
        shown = Robolectric.buildActivity(VehicleViewActivity.class).setup();
        return shown.get();
    }

    /**
     * Throws ClassCastException when the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Presses the positive button of the newest AlertDialog, then idles the main looper so that
     * work posted by the click has run before the test asserts; with no dialog shown this throws
     * NullPointerException.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Used after steps whose finish follows later work, such as a started upload service or a
     * server call, so isFinishing is polled instead of read once.
     */
    private static void waitFinishing(Activity a) {
        waitUntil(() -> a.isFinishing());
    }

    /**
     * Idling first lets a pending fragment transaction attach the tagged dialog fragment; an
     * unknown tag gives null and then NullPointerException.
     */
    private static View dialogView(Activity a, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((VehicleViewActivity) a).getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** A vehicle created on the server as the signed-in dealer, substituted or not. */
    private Vehicle onServer(final boolean substituted) throws Exception {
        // The draft's first photo is uploaded and its local URI replaced with the "result" value
        // of the reply, so the vehicle sent to the server refers to a server photo.
        Vehicle draft = UploadJobsTest.draft(ctx, 1);
        // A bid price of 100000 differs from the draft's asking price of 12.50万, so the
        // adjust-price dialog can be checked to prefill the asking price.
        draft.getPrice().setBidPrice(100000);
        TypedFile photo = new TypedFile("image/jpeg", new File(draft.getGallery().getPhotos().get(0).getUri()));
        draft.getGallery().getPhotos().get(0).setUri(call((MerchantService service, Callback<Map<String, String>> cb)
                -> service.uploadPhoto(photo, "origin", cb), ctx).get("result"));
        // The local row is removed, so only the server copy of the vehicle remains.
        new ValleNixDBHelper(ctx).removeVehicle(draft.get_id());
        return call((MerchantService service, Callback<Vehicle> cb) -> {
            if (substituted) {
                service.uploadAndSubstituteVehicle(draft, cb);
            } else {
                service.createVehicle(draft, cb);
            }
        }, ctx);
    }

    /**
     * Reads the server's stored copy by id, to check what the server kept rather than what the
     * screen holds.
     */
    private Vehicle fetch(String id) {
        return call((MerchantService service, Callback<Vehicle> cb)
                -> service.getVehicle(Collections.singletonMap("id", id), cb), ctx);
    }

    @Test
    public void localDraftShowsDetailsOpensPhotosEditsAndDeletes() throws Exception {
        TestSupport.newSignedInDealer(ctx);
        // Of the two added highlights only the second is selected, so the description must show
        // the label highlights[1] alone, then a blank line, then the detail.
        Vehicle draft = UploadJobsTest.draft(ctx, 2);
        draft.getDesc().getHighlightList().add(new VehicleDescHighlight());
        draft.getDesc().getHighlightList().add(new VehicleDescHighlight());
        draft.getDesc().getHighlightList().get(1).setSelected(true);
        ValleNixDBHelper db = new ValleNixDBHelper(ctx);
        db.updateVehicle(draft.get_id(), draft);
        VehicleViewActivity a = open(db.findVehicleByRowId(draft.get_id()));

        assertEquals(draft.getSpec().getDisplayValue(), text(a.findViewById(R.id.title)));
        // Prices are in yuan and shown in units of 10000 with two decimals: 125000 gives ￥12.50万元,
        // and later 99000 gives ￥9.90万元.
        assertEquals("￥12.50万元", text(a.findViewById(R.id.vv_price_txt)));
        String[] highlights = ctx.getResources().getStringArray(R.array.highlight_array);
        assertEquals("【亮点配置】:" + highlights[1] + "\n\n" + draft.getDesc().getDetail(),
                text(a.findViewById(R.id.vv_description_details_txt)));

        ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // Clicking the first page opens the gallery at the key "photo_0".
        pager.getChildAt(0).performClick();
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryViewActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("photo_0", gallery.getStringExtra("key"));

        // The editor is started for a result with the row id; the test changes the stored row
        // itself in place of the editor, and RESULT_OK makes the screen read the row again, which
        // shows the new price.
        a.findViewById(R.id.edit_btn).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(VehicleEditorStep1Activity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(draft.get_id(), editor.intent.getLongExtra("rowId", 0));
        Vehicle edited = db.findVehicleByRowId(draft.get_id());
        edited.getPrice().setQuotedPrice(99000);
        db.updateVehicle(draft.get_id(), edited);
        shadowOf(a).receiveResult(editor.intent, Activity.RESULT_OK, null);
        assertEquals("￥9.90万元", text(a.findViewById(R.id.vv_price_txt)));

        // Deleting needs the confirmation dialog; afterwards the row is gone and the screen
        // finishes.
        a.findViewById(R.id.delete_btn).performClick();
        confirm();
        assertNull(db.findVehicleByRowId(draft.get_id()));
        assertTrue(a.isFinishing());

        // after the process was killed in the background, the rebuilt screen shows the same vehicle
        Bundle state = new Bundle();
        // The state is saved into a bundle and the static vehicle cleared, so the rebuilt screen
        // can only get its vehicle from the saved state.
        shown.pause().saveInstanceState(state).stop();
        VehicleViewActivity.setVehicle(null);
        VehicleViewActivity rebuilt = Robolectric.buildActivity(VehicleViewActivity.class).setup(state).get();
        assertEquals(draft.getSpec().getDisplayValue(), text(rebuilt.findViewById(R.id.title)));
        // a local photo is shown from its file
        VehicleViewActivity pictured = open(db.findVehicleByRowId(GatherVehiclesJobsTest.draft((Application) ctx, true, 1, null)));
        TestSupport.waitForStripedPicture((ImageView) ((ViewPager) pictured.findViewById(R.id.viewPager)).getChildAt(0).findViewById(R.id.imageView));
    }

    /**
     * Distributing a draft opens DistributionNewActivity for a result; the test returns the row id
     * and the chosen share-account ids, the upload service then runs, and the server vehicle
     * carries one share job while the local row is deleted.
     */
    @Test
    public void localDraftDistributedIsUploadedWithItsShareAccounts() throws Exception {
        TestSupport.newSignedInDealer(ctx);
        ShareAccount account = new ShareAccount("taoche", ShareAccount.ACCOUNT_TYPE_PRIVATE);
        account.setUsername("dealer");
        account.setPassword("pw");
        String accountId = call((MerchantService service, Callback<ShareAccount> cb)
                -> service.createShareAccount(account, cb), ctx).getId();
        Vehicle draft = UploadJobsTest.draft(ctx, 1);
        VehicleViewActivity a = open(draft);

        a.findViewById(R.id.distribute_btn).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DistributionNewActivity.class.getName(), chooser.intent.getComponent().getClassName());
        ArrayList<CharSequence> ids = new ArrayList<CharSequence>();
        ids.add(accountId);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra("rowId", draft.get_id()).putCharSequenceArrayListExtra("shareAccounts", ids));
        UploadJobsTest.runStartedService();
        waitFinishing(a);

        Vehicle sent = UploadJobsTest.serverVehicles(ctx).get(0);
        assertEquals(1, sent.getShareJobList().size());
        assertNull(new ValleNixDBHelper(ctx).findVehicleByRowId(draft.get_id()));
    }

    @Test
    public void localDraftSubstitutedAfterConfirmingThePositions() throws Exception {
        // The seeded dealer is used here, for whom the distribute button is hidden and
        // substitution takes a confirmation whose message shows a count out of 10.
        TestSupport.signIn(ctx, TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
        Vehicle draft = UploadJobsTest.draft(ctx, 1);
        VehicleViewActivity a = open(draft);
        assertEquals(View.GONE, a.findViewById(R.id.distribute_btn).getVisibility());

        a.findViewById(R.id.substitute_btn).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("/10"));
        confirm();
        UploadJobsTest.runStartedService();
        waitFinishing(a);

        Vehicle sent = UploadJobsTest.serverVehicles(ctx).get(0);
        assertTrue(sent.isSubstituted());
        assertNull(new ValleNixDBHelper(ctx).findVehicleByRowId(draft.get_id()));
        // Setting the vehicle offline frees the position again.
        offline(sent.getId()); // frees the seeded dealer's position again
    }

    @Test
    public void localDraftActionsRefusedWhenLockedIncompleteOrWithoutService() throws Exception {
        TestSupport.newSignedInDealer(ctx); // substitute service "invalid"
        Vehicle draft = UploadJobsTest.draft(ctx, 1);
        VehicleViewActivity a = open(draft);
        // A dealer whose substitute service is not valid is sent to SubstituteIntroActivity
        // instead of substituting.
        a.findViewById(R.id.substitute_btn).performClick();
        assertEquals(SubstituteIntroActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // While the vehicle is locked in preferences, distributing only shows the locked toast;
        // the lock is released again for the steps that follow.
        PreferencesUtils.lockVehicle(ctx, draft.get_id());
        a.findViewById(R.id.distribute_btn).performClick();
        assertEquals(ctx.getString(R.string.locked_vehicle), ShadowToast.getTextOfLatestToast());
        PreferencesUtils.unlockVehicle(ctx, draft.get_id());

        // An empty detail makes the vehicle incomplete: distributing shows a dialog, and
        // confirming it starts an activity for a result with request code 600.
        draft.getDesc().setDetail("");
        a = open(draft);
        a.findViewById(R.id.distribute_btn).performClick();
        assertEquals(ctx.getString(R.string.msg_vehicle_incomplete),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertEquals(600, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void substitutedVehicleAdjustsPriceAndStopsSubstitute() throws Exception {
        TestSupport.signIn(ctx, TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
        Vehicle v = onServer(true);
        VehicleViewActivity a = open(v);

        // For a substituted vehicle the edit button opens the adjust-price dialog, which is looked
        // up only after the screen went to the background and back, so it must survive that.
        a.findViewById(R.id.edit_btn).performClick();
        TestSupport.backgroundAndReturn(shown);
        View adjust = dialogView(a, "adjustPriceDialog");
        EditText price = (EditText) adjust.findViewById(R.id.quote_price).findViewById(R.id.editText);
        assertEquals("12.50", price.getText().toString()); // the asking price, not the purchase price
        price.setText("");
        adjust.findViewById(R.id.action_btn).performClick();
        assertEquals(ctx.getString(R.string.error_new_price_required), price.getError().toString());
        // 13 is read in units of 10000, so the server stores a quoted price of 130000.
        price.setText("13");
        adjust.findViewById(R.id.action_btn).performClick();
        waitFinishing(a);
        assertEquals(130000, fetch(v.getId()).getPrice().getQuotedPrice());

        a = open(fetch(v.getId()));
        // Setting a substituted vehicle offline shows the stop-substitute dialog with its own
        // title and description, and confirming it leaves the server copy offline.
        a.findViewById(R.id.set_offline_btn).performClick();
        TestSupport.backgroundAndReturn(shown);
        View stop = dialogView(a, "setToOfflineDialog");
        assertEquals(ctx.getString(R.string.title_stop_substitude), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(ctx.getString(R.string.substitute_offline_desc), text(stop.findViewById(R.id.txt_desc)));
        stop.findViewById(R.id.action_btn).performClick();
        waitFinishing(a);
        assertTrue(fetch(v.getId()).getStatus().isOffline());
    }

    @Test
    public void ownOnlineVehicleOpensPromotionSharesAndGoesUp() throws Exception {
        TestSupport.newSignedInDealer(ctx);
        Vehicle v = onServer(false);
        VehicleViewActivity a = open(v);
        // For the dealer's own online vehicle the action buttons are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.actionButtonsContainer).getVisibility());

        a.findViewById(R.id.promotion_management).performClick();
        Intent manage = shadowOf(a).getNextStartedActivity();
        assertEquals(DistributionManagementActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals(v.getId(), manage.getStringExtra("vehicleId"));

        // Earlier requests are cleared, so the first request in the list is the one from this
        // share.
        WXAPIFactory.SENT_REQUESTS.clear();
        shadowOf(a).clickMenuItem(R.id.action_share);
        GridView targets = (GridView) dialogView(a, "socialShareDialog");
        targets.performItemClick(targets.getChildAt(0), 0, 0); // WeChat session
        // The share is sent only after the first photo was fetched from the server for the
        // thumbnail, so the test waits for the request.
        waitUntil(() -> !WXAPIFactory.SENT_REQUESTS.isEmpty());
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT_REQUESTS.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(req.message.thumbData != null); // the first photo, fetched from the server
        assertEquals(MerchantService.CurrentAppConfig.getVehicleUrl(v.getId()),
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);

        // The home button finishes the screen with slide_in_top as the enter animation.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
        assertEquals(R.anim.slide_in_top, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
    }

    /**
     * Takes a server vehicle offline through updateVehicleToOffline.
     */
    private void offline(String id) {
        SetToOfflineDialog.OfflineParam param = new SetToOfflineDialog.OfflineParam();
        param.setVehicleId(id);
        call((MerchantService service, Callback<Vehicle> cb) -> service.updateVehicleToOffline(param, cb), ctx);
    }
}
