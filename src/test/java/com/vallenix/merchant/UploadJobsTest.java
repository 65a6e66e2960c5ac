/*
 * Drives the vehicle upload pipeline end to end against the test backend, and checks the progress
 * fill drawn while an upload runs. Each test stores drafts in the local database and adds upload
 * tasks to the one queue kept on the application. Because started services are only recorded, it
 * then runs the service itself. The outcome is read from the success and failure events that the
 * pipeline posts on the application bus. Lastly the test compares the server's vehicle list, the
 * local rows, the lock preferences and the latest toast.
 */
package com.vallenix.merchant;

import static com.vallenix.merchant.TestSupport.call;
import static com.vallenix.merchant.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.squareup.otto.Subscribe;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.domain.Page;
import com.vallenix.merchant.drawables.ProgressBackgroundDrawable;
import com.vallenix.merchant.domain.Photo;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.tasks.VehicleUploadFailureEvent;
import com.vallenix.merchant.tasks.VehicleUploadSuccessEvent;
import com.vallenix.merchant.tasks.VehicleUploadTask;
import com.vallenix.merchant.tasks.VehicleUploadTaskQueue;
import com.vallenix.merchant.tasks.VehicleUploadTaskService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;

/** Job 15: the upload pipeline (task, queue, service) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    /** Stores a complete local draft with the given number of local photo files, as the editor does. */
    static Vehicle draft(Context ctx, int photos) throws Exception {
        // The draft carries enough fields to pass the upload, and each photo is a small real file
        // whose bytes can later be compared with what the server serves.
        Vehicle v = new Vehicle();
        v.getSpec().setLevelId("L100");
        v.getSpec().setBrand("大众");
        v.getSpec().setSaleName("1.5L 自动舒适版");
        v.getPrice().setQuotedPrice(125000);
        v.getSummary().setMileage(35000);
        v.getVehicleDate().setRegistrationDate("2019-05-01T00:00:00.000+08:00");
        v.getDesc().setDetail("一手车，车况很好，手续齐全，欢迎看车");
        List<Photo> list = new ArrayList<Photo>();
        for (int i = 0; i < photos; i++) {
            // nanoTime keeps the file names apart when several drafts are made in one test, so a
            // second draft never overwrites the first draft's photos.
            File f = new File(ctx.getFilesDir(), "draft" + System.nanoTime() + ".jpg");
            Files.write(f.toPath(), ("photo " + i + " of " + f.getName()).getBytes("UTF-8"));
            list.add(new Photo("photo_" + i, f.getPath()));
        }
        v.getGallery().setPhotos(list);
        ValleNixDBHelper db = new ValleNixDBHelper(ctx);
        // Reads the row back, so the returned vehicle carries the row id the database gave it,
        // which the tests use as the draft id and batch id.
        return db.findVehicleByRowId(db.insertVehicle(v));
    }

    /** The queue as LocalVehiclesFragment and VehicleViewActivity make it, kept on the application. */
    static void enqueue(Context ctx, VehicleUploadTask task) {
        MerchantApplication app = (MerchantApplication) RuntimeEnvironment.getApplication();
        // The queue is created once and then reused, so tasks added one after another wait in the
        // same queue and are served in order.
        if (app.getVehicleUploadTaskQueue() == null) {
            app.setVehicleUploadTaskQueue(VehicleUploadTaskQueue.create(ctx, app.getBus()));
        }
        app.getVehicleUploadTaskQueue().add(task);
    }

    /** Runs the service the queue asked for (Robolectric does not run started services). */
    static void runStartedService() {
        // Takes the oldest recorded start request, which must be the upload service, and fails
        // fast if the queue asked for something else.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VehicleUploadTaskService.class.getName(), started.getComponent().getClassName());
        // Creates the service and delivers the recorded intent with flags 0 and start id 1, as the
        // system would for a first start.
        Robolectric.buildService(VehicleUploadTaskService.class, started).create().startCommand(0, 1);
    }

    static List<Vehicle> serverVehicles(Context ctx) {
        Map<String, String> q = new HashMap<String, String>();
        q.put("size", "20");
        // Asks for a page of up to 20 vehicles; the tests never expect more than one, so the first
        // page is all of them.
        return call((MerchantService service, Callback<Page<Vehicle>> cb) -> service.findVehicles(q, cb), ctx).getItems();
    }

    /**
     * A bus subscriber that keeps only the latest success and latest failure, so a test can wait
     * until either field is set.
     */
    public static class Events {
        VehicleUploadSuccessEvent success;
        VehicleUploadFailureEvent failure;

        @Subscribe
        public void onSuccess(VehicleUploadSuccessEvent e) {
            success = e;
        }

        @Subscribe
        public void onFailure(VehicleUploadFailureEvent e) {
            failure = e;
        }
    }

    private static Events listen() {
        // Register this before the service runs, or events posted by the upload are missed and the
        // wait never ends.
        Events events = new Events();
        ((MerchantApplication) RuntimeEnvironment.getApplication()).getBus().register(events);
        return events;
    }

    @Test
    public void uploadSendsPhotosAndGalleryCreatesTheVehicleAndDropsTheDraft() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TestSupport.newSignedInDealer(ctx);
        Vehicle draft = draft(ctx, 2);
        byte[] first = Files.readAllBytes(new File(draft.getGallery().getPhotos().get(0).getUri()).toPath());
        final Events events = listen();

        enqueue(ctx, new VehicleUploadTask(draft, draft.get_id(), ctx, VehicleUploadTask.UPLOAD_ONLY));
        runStartedService();
        // Checked right after the service starts: the draft is locked while it uploads, and the
        // lock is cleared again once the upload succeeds.
        assertTrue(PreferencesUtils.isVehicleLocked(ctx, draft.get_id()));
        waitUntil(() -> events.success != null || events.failure != null);
        assertNull(events.failure);

        List<Vehicle> online = serverVehicles(ctx);
        assertEquals(1, online.size());
        Vehicle sent = online.get(0);
        assertEquals(events.success.vehicle.getId(), sent.getId());
        assertFalse(sent.isSubstituted());
        // The gallery id shows the photos were sent first and grouped into a gallery before the
        // vehicle was created.
        assertTrue(sent.getGalleryId() != null && !sent.getGalleryId().isEmpty());
        List<Photo> photos = sent.getGallery().getPhotos();
        assertEquals(2, photos.size());
        assertTrue(photos.get(0).getUri().startsWith(TestSupport.backend().url()));
        // The served photo must match the local file byte for byte, not just exist.
        assertArrayEquals(first, new URL(photos.get(0).getUri()).openStream().readAllBytes());

        // A successful upload deletes the local draft row, so finding it by row id gives null.
        assertNull(new ValleNixDBHelper(ctx).findVehicleByRowId(draft.get_id()));
        assertFalse(PreferencesUtils.isVehicleLocked(ctx, draft.get_id()));
        assertEquals("[" + draft.getSpec().getDisplayValue() + "]" + ctx.getString(R.string.upload_success),
                ShadowToast.getTextOfLatestToast());
    }

    /** A refused upload, and the one queued behind it still runs. */
    @Test
    public void refusedSubstituteIsReportedKeepsTheUploadedPhotosAndTheQueueGoesOn() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TestSupport.newSignedInDealer(ctx); // no substitute service
        Vehicle draft = draft(ctx, 1);
        Vehicle next = draft(ctx, 1);
        final Events events = listen();

        enqueue(ctx, new VehicleUploadTask(draft, draft.get_id(), ctx, VehicleUploadTask.UPLOAD_AND_SUBSTITUTE_VEHICLE));
        enqueue(ctx, new VehicleUploadTask(next, next.get_id(), ctx, VehicleUploadTask.UPLOAD_ONLY));
        runStartedService();
        waitUntil(() -> events.success != null || events.failure != null);
        // The dealer has no substitute service, so the server answers 403 and the failure event
        // carries the draft's row id as its batch id.
        assertEquals(403, events.failure.error.getResponse().getStatus());
        assertEquals(draft.get_id(), events.failure.batchId);
        assertFalse(PreferencesUtils.isVehicleLocked(ctx, draft.get_id()));
        // The second task runs after the failure, which shows that a refused task does not stop
        // the queue.
        waitUntil(() -> events.success != null);
        assertEquals(next.get_id(), events.success.batchId);
        assertEquals(0, ((MerchantApplication) ctx).getVehicleUploadTaskQueue().size());
        assertEquals(1, serverVehicles(ctx).size());

        Vehicle kept = new ValleNixDBHelper(ctx).findVehicleByRowId(draft.get_id());
        // The refused draft keeps the server URLs and gallery id from the photo step, so a retry
        // need not send the photos again, but it has no server id.
        assertTrue(kept.getGallery().getPhotos().get(0).getUri().startsWith("http"));
        assertTrue(kept.getGalleryId() != null && !kept.getGalleryId().isEmpty());
        assertNull(kept.getId());
    }

    /** The progress fill drawn behind a draft in the local list while it uploads. */
    @Test
    public void progressFillSpansTheBarsHeight() {
        final Rect[] fill = new Rect[1];
        // The expected fill is 30 pixels wide because 5 hundredths of the 600-pixel width is 30,
        // and it covers the full 60-pixel height.
        ProgressBackgroundDrawable progress = new ProgressBackgroundDrawable(5);
        progress.setBounds(0, 0, 600, 60);
        // The Canvas records the rectangle passed to drawRect instead of drawing, so the test
        // checks the fill's geometry only.
        progress.draw(new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                fill[0] = r;
            }
        });
        assertEquals(new Rect(0, 0, 30, 60), fill[0]);
    }
}
