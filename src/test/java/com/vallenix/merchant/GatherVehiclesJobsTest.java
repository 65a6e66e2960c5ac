/*
 * Robolectric tests for the screen that lists locally stored vehicle drafts. Each test writes
 * drafts straight into the local database with draft(), opens the screen with gather(), waits for
 * the rows with rows(), and drives the long-press menu through choose(), press() and message(). An
 * upload is queued as a started service, and Robolectric does not run it, so runUploadService()
 * takes the queued intent and runs the service by hand. Only after that do the list, the toasts
 * and the server-side vehicles change, and the tests read those back through TestSupport.call.
 * draft() and picture() are static and package-visible so code outside this class can build drafts
 * the same way.
 */
package com.vallenix.merchant;

import static com.vallenix.merchant.TestSupport.newSignedInDealer;
import static com.vallenix.merchant.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.*;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallenix.merchant.data.*;
import com.vallenix.merchant.domain.*;
import com.vallenix.merchant.drawables.ProgressBackgroundDrawable;
import com.vallenix.merchant.tasks.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;

/**
 * Job 10: the gathered drafts (GatherVehiclesActivity with LocalVehiclesFragment) and their
 * context menu, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class GatherVehiclesJobsTest {
    /**
     * The Robolectric application of the current test. The helpers use it for preferences and the
     * local database, and post() casts it to MerchantApplication to reach its event bus.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void draftIsUploadedFromTheContextMenu() throws Exception {
        newSignedInDealer(app);
        // A complete draft with eight photos. The asserts below expect the server vehicle to carry
        // all eight photos, and the local row and its lock to be gone.
        long rowId = draft(app, true, 8, null);
        ListView list = rows(gather(), 1);
        choose(list, "上传");
        runUploadService();
        // Both conditions are awaited together: the row leaves the list and the success toast
        // appears only once the service has run.
        waitUntil(() -> list.getCount() == 0 && String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("上传成功"));

        Vehicle online = myVehicles(null).getItems().get(0);
        assertEquals("L0001", online.getSpec().getLevelId());
        assertEquals(8, online.getGallery().getPhotos().size());
        assertNull(new ValleNixDBHelper(app).findVehicleByRowId(rowId));
        assertFalse(PreferencesUtils.isVehicleLocked(app, rowId));
    }

    @Test
    public void emptyStateMenuEditAndIncompleteUploadOpenTheEditor() throws Exception {
        newSignedInDealer(app);
        GatherVehiclesActivity activity = gather();
        // Zero rows makes the screen show its empty view with an action button.
        ListView list = rows(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty_view).getVisibility());
        activity.findViewById(R.id.empty_action_btn).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleEditorStep1Activity.class.getName(), editor.getComponent().getClassName());
        // No rowId extra is passed, so the editor opens for a new vehicle.
        assertFalse(editor.hasExtra("rowId"));

        // The list is read again when the editor returns.
        long rowId = draft(app, false, 8, null);
        // A cancelled result with no data still makes the screen read its list again, so the draft
        // inserted just above shows as one row.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_CANCELED, null);
        rows(activity, 1);
        choose(list, "编辑");
        // The edit item passes the draft's database row id to the editor.
        assertEquals(rowId, shadowOf(activity).getNextStartedActivity().getLongExtra("rowId", -1));

        // An incomplete draft is not queued: a notice offers the editor instead.
        choose(list, "上传");
        assertEquals(app.getString(R.string.msg_vehicle_incomplete), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(rowId, shadowOf(activity).getNextStartedActivity().getLongExtra("rowId", -1));
        // The upload item queued nothing, so no service start was recorded.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(activity).clickMenuItem(R.id.action_new_vehicle);
        assertEquals(editor.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void deleteAsksFirstAndALockedDraftIsRefused() throws Exception {
        newSignedInDealer(app);
        long rowId = draft(app, true, 1, null);
        ListView list = rows(gather(), 1);
        // the row shows the draft's first photo, read from its local file
        TestSupport.waitForStripedPicture((ImageView) list.getChildAt(0).findViewById(R.id.imageView));
        choose(list, "删除");
        // The negative button leaves the draft in the database; only the positive one deletes it.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(new ValleNixDBHelper(app).findVehicleByRowId(rowId));
        choose(list, "删除");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> list.getCount() == 0);
        assertNull(new ValleNixDBHelper(app).findVehicleByRowId(rowId));

        // While its upload runs a draft offers nothing.
        PreferencesUtils.lockVehicle(app, draft(app, true, 1, null));
        ListView again = rows(gather(), 1);
        // Clears the dialogs recorded so far, so the null check below sees only what the long
        // press opens.
        ShadowDialog.reset();
        // The long press is still consumed, but it yields a toast instead of the menu.
        assertTrue(again.getChildAt(0).performLongClick());
        assertEquals(app.getString(R.string.locked_vehicle), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void distributeUploadsWithTheChosenAccounts() throws Exception {
        newSignedInDealer(app);
        // An account the server does know, used for the second, accepted distribute.
        ShareAccount account = TestSupport.call((service, cb) ->
                service.createShareAccount(new ShareAccount("che168", "public"), cb), app);
        long rowId = draft(app, true, 1, null);
        GatherVehiclesActivity activity = gather();
        ListView list = rows(activity, 1);
        choose(list, "推广");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(DistributionNewActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(rowId, chooser.getLongExtra("rowId", -1));
        // DistributionNewActivity answers with the row and the chosen accounts' ids. An account
        // the server does not know refuses the distribute before the vehicle is created.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, chosen(rowId, "a-unknown"));
        runUploadService();
        waitUntil(() -> "账号不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue("a refused distribute creates no vehicle", myVehicles(null).getItems().isEmpty());
        // The refused draft stays listed so it can be distributed again.
        assertEquals(1, list.getCount());
        choose(list, "推广");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, chosen(rowId, account.getId()));
        runUploadService();
        waitUntil(() -> list.getCount() == 0);
        // With a known account, the vehicle is created carrying one share job.
        assertEquals(1, myVehicles(null).getItems().get(0).getShareJobList().size());
    }

    @Test
    public void substituteGoesByTheDealersStatus() throws Exception {
        // A dealer without the service is shown what it is.
        newSignedInDealer(app);
        // The first dealer lacks the service, so this menu item opens the intro screen and nothing
        // is queued.
        draft(app, true, 1, null);
        GatherVehiclesActivity activity = gather();
        choose(rows(activity, 1), "代运营");
        assertEquals(SubstituteIntroActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The seeded dealer has it: a confirmation with the positions, then the
        // vehicle goes up as a substituted one (removed again to leave the seed as it was).
        new ValleNixDBHelper(app).logout(PreferencesUtils.getUserId(app));
        TestSupport.signIn(app, TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
        // The number of the dealer's substituted vehicles before the upload; the confirmation's
        // remaining-positions text must show it.
        int before = myVehicles("true").getItems().size();
        draft(app, true, 1, null);
        ListView list = rows(gather(), 1);
        choose(list, "代运营");
        assertTrue(message().startsWith("目前剩余车位" + before + "/10"));
        press(AlertDialog.BUTTON_POSITIVE);
        runUploadService();
        waitUntil(() -> list.getCount() == 0);
        List<Vehicle> substituted = myVehicles("true").getItems();
        assertEquals(before + 1, substituted.size());
        Map<String, String> id = new HashMap<String, String>();
        id.put("id", substituted.get(0).getId());
        // Deletes the first listed substituted vehicle through the service.
        TestSupport.<ApiResult>call((service, cb) -> service.deleteVehicle(id, cb), app);
    }

    @Test
    public void rowShowsUploadProgressAndAFailure() throws Exception {
        newSignedInDealer(app);
        long rowId = draft(app, true, 1, null);
        ListView list = rows(gather(), 1);
        Vehicle vehicle = new ValleNixDBHelper(app).findVehicleByRowId(rowId);
        // As the upload service posts them: photo 3 of 4 fills 3/5 of the row, the vehicle 99%.
        post(new VehicleUploadProgressEvent(vehicle, VehicleUploadPhase.UPLOAD_PHOTO.setCurrent(3).setTotalPhotos(4), rowId));
        assertEquals(60, progress(list));
        post(new VehicleUploadProgressEvent(vehicle, VehicleUploadPhase.UPLOAD_VEHICLE, rowId));
        assertEquals(99, progress(list));

        // The server refuses an empty picture: its message shows, the row is cleared and kept.
        new FileOutputStream(vehicle.getGallery().getPhotos().get(0).getUri()).close();
        choose(list, "上传");
        runUploadService();
        waitUntil(() -> "缺少图片文件".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the row's progress is back to 0 and the lock is released.
        assertEquals(0, progress(list));
        assertEquals(1, list.getCount());
        assertFalse(PreferencesUtils.isVehicleLocked(app, rowId));
    }

    // ---------------------------------------------------------------- helpers (some shared)

    /** A draft as the editor stores it, with local photos (each its own original). */
    static long draft(Application app, boolean complete, int photos, Vehicle v) throws Exception {
        // Photo ids run photo_1, photo_2 and so on. Each photo is backed by a fresh striped file,
        // and its original is its own path. A null v gets default fields, where complete only
        // decides whether the detail text is empty. A given v keeps its fields but has its gallery
        // replaced. The method returns the local row id from insertVehicle, the key the screen,
        // the editor extras and the lock all use.
        List<Photo> list = new ArrayList<Photo>();
        for (int i = 0; i < photos; i++) {
            Photo photo = new Photo("photo_" + (i + 1), picture(Environment.DIRECTORY_PICTURES, i).getAbsolutePath());
            photo.setOriginal(photo.getUri());
            list.add(photo);
        }
        if (v == null) {
            v = new Vehicle();
            v.getSpec().setLevelId("L0001");
            v.getPrice().setQuotedPriceByTenGrand("8.5");
            v.getSummary().setMileageByTenKm("3.2");
            v.getVehicleDate().setRegistrationDate("2019-05-01T00:00:00.000+08:00");
            // An empty detail is the only difference between complete and incomplete drafts, and
            // it is what makes the upload item show the incomplete notice.
            v.getDesc().setDetail(complete ? "车况良好，一手车，按时保养，无事故。" : "");
        }
        Gallery g = new Gallery();
        g.setPhotos(list);
        v.setGallery(g);
        return new ValleNixDBHelper(app).insertVehicle(v);
    }

    /** A small picture of one-pixel black and white stripes in a shared folder. */
    static File picture(String folder, int n) throws Exception {
        // The file goes in the shared public folder of the given type, which is created if it is
        // missing.
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        // nanoTime in the name keeps repeated calls with the same n from overwriting each other.
        File f = new File(dir, "IMG_" + System.nanoTime() + "_" + n + ".png");
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                // Even columns are black and odd columns are white, so every pixel row alternates.
                b.setPixel(x, y, x % 2 == 0 ? 0xff000000 : 0xffffffff);
            }
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each later index is stamped one second older. For example, n = 3 is set 3000 ms before
        // now, so index 0 is always the newest file.
        f.setLastModified(System.currentTimeMillis() - 1000L * n);
        return f;
    }

    private static Intent chosen(long rowId, String accountId) {
        // Packs the row id and a one-element CharSequence list under shareAccounts, the extras the
        // screen reads from the chooser's result.
        return new Intent().putExtra("rowId", rowId)
                .putCharSequenceArrayListExtra("shareAccounts", new ArrayList<CharSequence>(Collections.singletonList(accountId)));
    }

    private static GatherVehiclesActivity gather() {
        // setup() takes the activity through its whole lifecycle up to visible, so the list load
        // has begun when this returns.
        return Robolectric.buildActivity(GatherVehiclesActivity.class).setup().get();
    }

    private static ListView rows(Activity activity, int count) {
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Waits on both the adapter count and the laid-out children, because choose() and
        // progress() use getChildAt(0), which stays null until a layout has happened.
        waitUntil(() -> list.getCount() == count && list.getChildCount() == count);
        return list;
    }

    /** Long-presses the first row and picks the titled item of the context menu. */
    private static void choose(ListView list, String title) {
        // The long press must be consumed. The menu it opens is the latest dialog, an AlertDialog
        // whose list items are MenuItem objects matched by title.
        assertTrue(list.getChildAt(0).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                // Clicks by position with a null view; the position also serves as the id.
                items.performItemClick(null, i, i);
                waitUntil(() -> true);
                return;
            }
        }
        // Reached only if no item carried that title.
        fail("no menu item " + title);
    }

    private static String message() {
        // Reads the message of the latest dialog, which is the notice opened by the last menu
        // choice or button.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        waitUntil(() -> true);
    }

    /** Robolectric does not run started services: run the upload service as the system would. */
    private void runUploadService() {
        // Takes the next recorded service start, so each call consumes one queued upload and fails
        // if anything else was started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(VehicleUploadTaskService.class.getName(), intent.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, handing the service the
        // app's own intent.
        Robolectric.buildService(VehicleUploadTaskService.class, intent).create().startCommand(0, 1);
    }

    private void post(Object event) {
        ((MerchantApplication) app).getBus().post(event);
        waitUntil(() -> true);
    }

    private static int progress(ListView list) throws Exception {
        // Reads the drawable's private progress field by reflection, so renaming that field breaks
        // this helper. The value is a percentage, as the 60 and 99 asserts show.
        Field progress = ProgressBackgroundDrawable.class.getDeclaredField("progress");
        progress.setAccessible(true);
        return progress.getInt(list.getChildAt(0).findViewById(R.id.overlay).getBackground());
    }

    private Page<Vehicle> myVehicles(String substituted) {
        // Asks for the first page of up to 20 vehicles. A null filter leaves out the substituted
        // parameter, so the query is not narrowed by substitution.
        Map<String, String> p = new HashMap<String, String>();
        p.put("page", "0");
        p.put("size", "20");
        if (substituted != null) {
            p.put("substituted", substituted);
        }
        return TestSupport.call((service, cb) -> service.findVehicles(p, cb), app);
    }
}
