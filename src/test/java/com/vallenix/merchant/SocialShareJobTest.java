/*
 * Opens the share dialog from three screens (the vehicle view, the more menu and the shop web
 * view) and checks what each target receives. WeChat and Yixin requests are read from
 * WXAPIFactory.SENT_REQUESTS and YXAPIFactory.SENT_REQUESTS, QQ and Qzone bundles from
 * Tencent.SHARED_TO_QQ and SHARED_TO_QZONE, and the clipboard and the SMS intent are checked as
 * well. setUp clears those static lists before every test, so index 0 is always the current test's
 * request. The helpers find the dialog by its "socialShareDialog" fragment tag, pick a grid cell
 * by the index of its key in R.array.social_share_keys, and wait both for the started activity and
 * for the dialog to close. Entry activities are then built with the recorded answer intent to
 * check the toast and that they finish.
 */
package com.vallenix.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.widget.GridView;
import android.widget.ListView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.Tencent;
import com.vallenix.merchant.domain.Photo;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.domain.ui.KVItem;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.share.YXEntryActivity;
import com.vallenix.merchant.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXAPIFactory;
import retrofit.Callback;
import retrofit.mime.TypedFile;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Job 28: the share dialog for a vehicle (10), the app (11) and the shop (12), through WeChat,
 * Yixin, QQ/Qzone (the stand-ins), the clipboard and SMS, and the entry screens' answers. Real
 * bitmaps (NATIVE), so that a recycled bitmap fails as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialShareJobTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Starts the shared backend if needed and points merchant.endpoint at it before any
        // sign-up or service call in the test.
        TestSupport.backend();
        // These lists are static and outlive a single test in the same JVM; clearing them makes
        // get(0) refer to this test's share.
        WXAPIFactory.SENT_REQUESTS.clear();
        YXAPIFactory.SENT_REQUESTS.clear();
        Tencent.SHARED_TO_QQ.clear();
        Tencent.SHARED_TO_QZONE.clear();
    }

    @Test
    public void shareVehicleToWeixinFriend() {
        TestSupport.newSignedInDealer(ctx);
        // The vehicle is created on the server with an uploaded photo, so the share has an id for
        // its URL and a picture for its thumbnail.
        Vehicle vehicle = serverVehicle();
        // The vehicle is handed over through a static setter, before the activity is built, and
        // not through an intent.
        VehicleViewActivity.setVehicle(vehicle);
        VehicleViewActivity view = Robolectric.buildActivity(VehicleViewActivity.class).setup().get();
        shadowOf(view).clickMenuItem(R.id.action_share);

        // The returned intent is the answer the share started; it is used below to build
        // WXEntryActivity.
        Intent answer = shareTo(view, "weixin_session");
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT_REQUESTS.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(vehicle.getSpec().getDisplayValue(), req.message.title);
        // The expected URL comes from the same config method the app uses, so only the vehicle id
        // has to match.
        assertEquals(MerchantService.CurrentAppConfig.getVehicleUrl(vehicle.getId()),
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertNotNull("the photo as thumbnail", req.message.thumbData);

        // Building the entry activity with the answer intent must show the success toast and
        // finish it.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertEquals(ctx.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }

    /** The app's logo is shared to Yixin, then again to WeChat: the first share must leave it usable. */
    @Test
    public void shareAppToYixinThenToWeixinTimeline() {
        TestSupport.newSignedInDealer(ctx);
        MoreMenuActivity more = Robolectric.buildActivity(MoreMenuActivity.class).setup().get();
        // Opens the share dialog from the more menu row labelled more_share.
        openMoreShare(more);
        Intent answer = shareTo(more, "yixin_session");
        SendMessageToYX.Req yx = (SendMessageToYX.Req) YXAPIFactory.SENT_REQUESTS.get(0);
        // Scene 0 is expected for a Yixin session share.
        assertEquals(0, yx.scene);
        // The actual title is passed as the assertion message so a failure shows it; only its
        // start and end are fixed.
        assertTrue(yx.message.title, yx.message.title.startsWith("这是我的微店") && yx.message.title.endsWith("你也试试吧！"));
        assertNotNull(yx.message.thumbData);
        YXEntryActivity entry = Robolectric.buildActivity(YXEntryActivity.class, answer).setup().get();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());

        // The second share from the same activity reuses the logo. With native graphics, a bitmap
        // recycled by the first share would fail here, and WeChat's list is still empty from
        // setUp, so get(0) is this share.
        openMoreShare(more);
        shareTo(more, "weixin_timeline");
        SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.SENT_REQUESTS.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, wx.scene);
        assertNotNull(wx.message.thumbData);
    }

    /** The shop goes to QQ with the friend prefix and the bundled logo saved to a file, and to Qzone. */
    @Test
    public void shareShopToQqAndQzone() {
        TestSupport.newSignedInDealer(ctx);
        // The url and title extras give the shop page; the url must come back unchanged as the QQ
        // targetUrl.
        Intent intent = new Intent(ctx, WedianWebViewActivity.class);
        intent.putExtra("url", "https://wd.merchant.example/shop/1?from=app");
        intent.putExtra("title", ctx.getString(R.string.title_weidian));
        WedianWebViewActivity shop = Robolectric.buildActivity(WedianWebViewActivity.class, intent).setup().get();

        shadowOf(shop).clickMenuItem(R.id.action_share);
        TestSupport.waitUntil(dialogShown(shop));
        click(shop, "qq");
        // The QQ share starts no activity that could be waited for, so the toast marks its end.
        TestSupport.waitUntil(toastShown());
        Bundle qq = Tencent.SHARED_TO_QQ.get(0);
        assertEquals("https://wd.merchant.example/shop/1?from=app", qq.getString("targetUrl"));
        assertTrue(qq.getString("title").startsWith("这是我的微店"));
        // File.length is 0 both for a missing file and for an empty one, so this checks that the
        // image file exists and has content.
        assertTrue(new File(qq.getString("imageLocalUrl")).length() > 0);
        assertEquals(ctx.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());

        // Without this reset the next toastShown wait would return at once on the QQ toast.
        ShadowToast.reset();
        click(shop, "qzone");
        TestSupport.waitUntil(toastShown());
        Bundle qzone = Tencent.SHARED_TO_QZONE.get(0);
        // Qzone shares are expected with req_type 1 and an imageUrl list whose first entry is
        // again a non-empty file.
        assertEquals(1, qzone.getInt("req_type"));
        assertTrue(new File(qzone.getStringArrayList("imageUrl").get(0)).length() > 0);
    }

    @Test
    public void shareVehicleLinkByClipboardAndSms() {
        TestSupport.newSignedInDealer(ctx);
        Vehicle vehicle = serverVehicle();
        // Computed as the app does; it is expected both in the clipboard and at the end of the SMS
        // body.
        String url = MerchantService.CurrentAppConfig.getVehicleUrl(vehicle.getId());
        VehicleViewActivity.setVehicle(vehicle);
        VehicleViewActivity view = Robolectric.buildActivity(VehicleViewActivity.class).setup().get();

        shadowOf(view).clickMenuItem(R.id.action_share);
        TestSupport.waitUntil(dialogShown(view));
        click(view, "clipboard");
        // Copying shows an alert dialog rather than starting an activity, so the wait is for any
        // alert dialog.
        TestSupport.waitUntil(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("链接已经复制到剪切版哦亲", shadowOf(notice).getMessage().toString());
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The share dialog is opened again from the menu; shareTo waits for it before clicking.
        shadowOf(view).clickMenuItem(R.id.action_share);
        Intent sms = shareTo(view, "sms");
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // smsto: with no recipient; the body is the spec's display value, " - ", then the URL.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(vehicle.getSpec().getDisplayValue() + " - " + url, sms.getStringExtra("sms_body"));
    }

    // ------------------------------------------------------------ helpers

    private static void openMoreShare(MoreMenuActivity more) {
        ListView menu = (ListView) more.findViewById(R.id.menu_list_view);
        // Every row is scanned and each one labelled more_share is clicked; if none matches,
        // nothing opens and the later wait times out after 15 seconds.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((KVItem) menu.getItemAtPosition(i)).getLabelResourceId() == R.string.more_share) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /** Clicks the target in the open dialog and returns the activity the share starts (the answer or SMS). */
    private static Intent shareTo(final FragmentActivity activity, String key) {
        TestSupport.waitUntil(dialogShown(activity));
        click(activity, key);
        // A one-element array, so the anonymous condition can keep the intent it found.
        final Intent[] started = new Intent[1];
        TestSupport.waitUntil(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // getNextStartedActivity takes the intent off the shadow's queue, so it is kept
                // once found instead of being polled again and lost.
                if (started[0] == null) {
                    started[0] = shadowOf(activity).getNextStartedActivity();
                }
                // The dialog fragment must also be gone, so that a following share waits for a
                // newly opened dialog.
                return started[0] != null && activity.getSupportFragmentManager().findFragmentByTag("socialShareDialog") == null;
            }
        });
        return started[0];
    }

    private static void click(FragmentActivity activity, String key) {
        // The dialog fragment must exist and its root view must be the GridView; otherwise the
        // cast or the getView call fails.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("socialShareDialog");
        GridView grid = (GridView) dialog.getView();
        // The grid's order must follow social_share_keys; a key not in the array gives position
        // -1.
        int position = Arrays.asList(activity.getResources().getStringArray(R.array.social_share_keys)).indexOf(key);
        grid.performItemClick(null, position, position);
    }

    private static TestSupport.Condition dialogShown(final FragmentActivity activity) {
        return new TestSupport.Condition() {
            @Override
            public boolean holds() {
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("socialShareDialog");
                // A non-null view means the fragment has built its grid, so click() can use it.
                return dialog != null && dialog.getView() != null;
            }
        };
    }

    private static TestSupport.Condition toastShown() {
        return new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // Holds once any toast has been shown since the last ShadowToast.reset.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        };
    }

    /** A vehicle of this dealer on the server, with an uploaded photo. */
    private Vehicle serverVehicle() {
        // The path is relative to the working directory, so the tests must run from the module
        // directory.
        final File png = new File("src/main/res/drawable/place_holder_small.png");
        final Map<String, String> uploaded = TestSupport.call(new TestSupport.ServiceCall<Map<String, String>>() {
            @Override
            public void run(MerchantService service, Callback<Map<String, String>> callback) {
                // The uploaded map's "result" entry becomes the photo's second argument below.
                service.uploadPhoto(new TypedFile("image/png", png), "", callback);
            }
        }, ctx);
        final Vehicle vehicle = new Vehicle();
        vehicle.getSpec().setBrand("大众");
        vehicle.getSpec().setSeries("星途");
        vehicle.getSpec().setSaleName("2016款 1.4L 自动 豪华型");
        vehicle.getPrice().setQuotedPrice(68000);
        vehicle.getSummary().setMileage(52000);
        vehicle.getVehicleDate().setRegistrationDate("2016-06-18T00:00:00.000+08:00");
        vehicle.getGallery().setPhotos(Collections.singletonList(new Photo("front", uploaded.get("result"))));
        // Returns the vehicle as the server answered it, which carries the id the share URL is
        // built from.
        return TestSupport.call(new TestSupport.ServiceCall<Vehicle>() {
            @Override
            public void run(MerchantService service, Callback<Vehicle> callback) {
                service.createVehicle(vehicle, callback);
            }
        }, ctx);
    }
}
