/*
 * Exercises the three screens of the vehicle editor in Robolectric, touching their widgets the way
 * a dealer would and then reading what each screen stored in the local database or sent to the
 * test backend. Step 1 tests cover choosing, taking, ordering, deleting and editing photos, within
 * the 8 to 24 limit. Step 2 and step 3 tests fill the list rows through small helpers (rows, row,
 * type, click, chooseDate). They then check the values saved, the field errors, the dialogs and
 * the next screen started. Rows are rebuilt whenever a value changes, so every helper looks a row
 * up again after waiting for layout instead of holding on to old views.
 */
package com.vallenix.merchant;

import static com.vallenix.merchant.GatherVehiclesJobsTest.draft;
import static com.vallenix.merchant.GatherVehiclesJobsTest.picture;
import static com.vallenix.merchant.TestSupport.newSignedInDealer;
import static com.vallenix.merchant.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;
import com.vallenix.merchant.adpaters.VehiclePhotosEditorAdapter;
import com.vallenix.merchant.data.*;
import com.vallenix.merchant.domain.*;
import com.vallenix.merchant.domain.Gallery;
import com.vallenix.merchant.upload.ImageUploadSuccessEvent;
import com.vallenix.merchant.upload.ImageUploadTaskService;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.mosaicimageview.DrawPhotoActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

import me.dm7.barcodescanner.zbar.ZBarScannerView;
import retrofit.mime.TypedFile;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Jobs 11-13: the vehicle editor's three steps. The screen is tall enough to lay out every row.
 * Step 2 rows: 0 VIN, 1 model, 2 transfer fee, 3 price, 4 mileage, 5 purpose, 6 colour,
 * 7 interior, 8 registration, 9 inspection, 10 description. Step 3 rows: 0-1 insurance dates,
 * 2 bid price, 3 trade times, 4 brief, 5 maintenance, 6 accident, 7-12 documents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class VehicleEditorJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Step 3 refuses insurance dates before the current month, so valid dates are picked in the
     * next year and invalid ones two years before that.
     */
    private final int nextYear = new DateTime().getYear() + 1;

    // ---------------------------------------------------------------- job 11: step 1, photos

    @Test
    public void photosFromTheGalleryAreSavedAndStep2Opens() throws Exception {
        newSignedInDealer(app);
        // Nine pictures in DCIM, of which only eight are chosen, so the chooser's grid count shows
        // it listed them all.
        for (int i = 0; i < 9; i++) {
            picture(Environment.DIRECTORY_DCIM, i);
        }
        VehicleEditorStep1Activity step1 = open(VehicleEditorStep1Activity.class, null);
        // Another batch's upload on the shared queue, while this vehicle is not stored yet.
        ((MerchantApplication) app).getBus().post(new ImageUploadSuccessEvent(new Photo("photo_0", "http://h/0.jpg"), 1));
        GridView grid = (GridView) step1.findViewById(R.id.photos_editor);
        // Position 0 is the add cell, not a photo, which is why 8 chosen photos give a grid count
        // of 9.
        grid.performItemClick(null, 0, 0);
        Intent choose = shadowOf(step1).getNextStartedActivity();
        // With no photos yet, the chooser may return the full 24.
        assertEquals(24, choose.getIntExtra("limitation", 0));
        GalleryChooserActivity chooser = Robolectric.buildActivity(GalleryChooserActivity.class, choose).setup().get();
        GridView images = (GridView) chooser.findViewById(R.id.gallery_chooser_grid);
        waitUntil(() -> images.getCount() == 9);
        for (int i = 0; i < 8; i++) {
            images.performItemClick(null, i, i);
        }
        shadowOf(chooser).clickMenuItem(R.id.action_done);
        shadowOf(step1).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        waitUntil(() -> grid.getCount() == 9);
        assertEquals("已经上传8/24张照片", ((TextView) step1.findViewById(R.id.tips)).getText().toString());

        shadowOf(step1).clickMenuItem(R.id.action_next_step);
        Intent step2 = shadowOf(step1).getNextStartedActivity();
        assertEquals(VehicleEditorStep2Activity.class.getName(), step2.getComponent().getClassName());
        // Step 2 is told the row id, so the photos must be saved in the database before it opens,
        // each with its chosen original path and a copied local file.
        List<Photo> saved = stored(step2.getLongExtra("rowId", -1)).getGallery().getPhotos();
        assertEquals(8, saved.size());
        assertEquals(images.getItemAtPosition(7), saved.get(7).getOriginal());
        assertTrue(new File(saved.get(7).getUri()).isFile());
        // Step 2 returning OK closes step 1, so going back does not reopen the finished step.
        shadowOf(step1).receiveResult(step2, Activity.RESULT_OK, new Intent());
        assertTrue(step1.isFinishing());
    }

    @Test
    public void atLeastEightAndAtMostTwentyFourPhotos() throws Exception {
        newSignedInDealer(app);
        // A draft with 7 photos, one short of the minimum, may not go to step 2.
        VehicleEditorStep1Activity step1 = open(VehicleEditorStep1Activity.class, draft(app, true, 7, null));
        shadowOf(step1).clickMenuItem(R.id.action_next_step);
        assertEquals(app.getString(R.string.require_at_least_one_photo), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(step1).getNextStartedActivity());

        // With 24 photos the add cell refuses with a toast and opens no chooser.
        step1 = open(VehicleEditorStep1Activity.class, draft(app, true, 24, null));
        GridView grid = (GridView) step1.findViewById(R.id.photos_editor);
        grid.performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.error_photo_limitation), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(step1).getNextStartedActivity());

        // One deleted, the chooser may give one more, and is told which are there already.
        photoAction(step1, 24, R.id.delete_photo_btn);
        grid.performItemClick(null, 0, 0);
        Intent choose = shadowOf(step1).getNextStartedActivity();
        assertEquals(1, choose.getIntExtra("limitation", 0));
        assertEquals(23, choose.getCharSequenceArrayListExtra("selectedPaths").size());
    }

    @Test
    public void cameraCoverDeleteMosaicAndTips() throws Exception {
        newSignedInDealer(app);
        VehicleEditorStep1Activity step1 = open(VehicleEditorStep1Activity.class, draft(app, true, 3, null));
        GridView grid = (GridView) step1.findViewById(R.id.photos_editor);
        String taken = takePhoto(step1);
        // Three stored photos, one taken and the add cell give 5 cells; the new photo is appended
        // last at position 4.
        waitUntil(() -> grid.getCount() == 5);
        assertEquals(taken, photo(grid, 4).getOriginal());

        Photo third = photo(grid, 3);
        // Making position 3 the cover moves that same Photo object to position 1, the first place
        // after the add cell.
        photoAction(step1, 3, R.id.set_cover_btn);
        assertSame(third, photo(grid, 1));
        photoAction(step1, 2, R.id.delete_photo_btn);
        assertEquals(4, grid.getCount());
        // A new key made by counting photos could repeat a key left after the delete; the five
        // distinct keys show each photo keeps its own.
        takePhoto(step1); // after a delete, the new photo's key is still its own
        waitUntil(() -> grid.getCount() == 5);
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            keys.add(photo(grid, i).getKey());
        }
        assertEquals(5, keys.size());

        // A mosaic painted over the cover's middle averages its stripes; the edit comes back as
        // a new picture under the same key.
        String original = third.getUri();
        photoAction(step1, 1, R.id.edit_photo_btn);
        Intent edit = shadowOf(step1).getNextStartedActivity();
        DrawPhotoActivity draw = Robolectric.buildActivity(DrawPhotoActivity.class, edit).setup().get();
        View mosaic = draw.findViewById(R.id.draw_photo_mosaic_view);
        // One tap at the centre paints a mosaic there, and the mosaic then averages the bars under
        // it.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            mosaic.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                    mosaic.getWidth() / 2f, mosaic.getHeight() / 2f, 0));
        }
        shadowOf(draw).clickMenuItem(R.id.action_done);
        // The drawing screen answers with result code 200 instead of RESULT_OK, and step 1 is fed
        // that code.
        assertEquals(200, shadowOf(draw).getResultCode());
        shadowOf(step1).receiveResult(edit, 200, shadowOf(draw).getResultIntent());
        assertEquals(third.getKey(), photo(grid, 1).getKey());
        assertNotEquals(original, photo(grid, 1).getUri());
        int before = BitmapFactory.decodeFile(original).getPixel(32, 24) & 0xff;
        int after = BitmapFactory.decodeFile(photo(grid, 1).getUri()).getPixel(32, 24) & 0xff;
        // Before the edit, the sampled pixel is a dark or light stripe; after it, a mid grey. So
        // the edit was written to a new file under the same key.
        assertTrue(before + " -> " + after, (before < 40 || before > 215) && after > 80 && after < 180);

        step1.findViewById(R.id.tips).performClick();
        assertEquals(TaskPhotoEsotericaActivity.class.getName(),
                shadowOf(step1).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhotoWithoutPictureShowsItsPlaceholderInARecycledCell() {
        // The second photo is built from a drawable resource and has no picture file, so the
        // adapter must draw a placeholder for it.
        VehiclePhotosEditorAdapter adapter = new VehiclePhotosEditorAdapter(Arrays.asList(
                new Photo("add_photo", ""), new Photo(R.drawable.place_holder_small)), app);
        View cell = adapter.getView(1, null, null);
        ImageView image = (ImageView) cell.findViewById(R.id.imageView);
        ColorDrawable previous = new ColorDrawable(0xff0000ff);
        image.setImageDrawable(previous);
        adapter.getView(1, cell, null);
        assertNotSame(previous, image.getDrawable());
        assertNotNull(image.getDrawable());
    }

    @Test
    public void serverDraftUploadsChangedPhotosAndUpdatesItsGallery() throws Exception {
        newSignedInDealer(app);
        Vehicle online = serverVehicle();
        String kept = online.getGallery().getPhotos().get(0).getUri();
        // Marking it a draft and storing it locally is how an online vehicle is opened in the
        // editor.
        online.getStatus().setDraft(true);   // as the dealer's vehicle list stores one to edit
        VehicleEditorStep1Activity step1 = open(VehicleEditorStep1Activity.class,
                new ValleNixDBHelper(app).insertVehicle(online));
        GridView grid = (GridView) step1.findViewById(R.id.photos_editor);
        // Position 8 is the last of the eight server photos; replacing it with a camera photo
        // leaves one local file to upload.
        photoAction(step1, 8, R.id.delete_photo_btn);
        takePhoto(step1);
        waitUntil(() -> grid.getCount() == 9);

        shadowOf(step1).clickMenuItem(R.id.action_next_step);
        // A changed photo makes step 1 start the image upload service before step 2, so the test
        // runs that service by hand and waits for step 2 to start.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ImageUploadTaskService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ImageUploadTaskService.class, service).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(step1).peekNextStartedActivity() != null);
        assertEquals(VehicleEditorStep2Activity.class.getName(),
                shadowOf(step1).getNextStartedActivity().getComponent().getClassName());
        List<Photo> photos = onServer(online.getId()).getGallery().getPhotos();
        assertEquals(8, photos.size());
        assertTrue(photos.get(7).getUri().startsWith(TestSupport.backend().url()));
        // The server gallery now ends with the newly uploaded photo and no longer with the deleted
        // one.
        assertNotEquals(kept, photos.get(7).getUri());
    }

    // ---------------------------------------------------------------- job 12: step 2, basics

    @Test
    public void basicInformationIsSavedAndStep3Opens() throws Exception {
        newSignedInDealer(app);
        long rowId = draft(app, false, 8, new Vehicle());
        VehicleEditorStep2Activity step2 = open(VehicleEditorStep2Activity.class, rowId);
        ListView list = rows(step2);
        // Typed in lower case; the stored VIN below is upper case.
        type(list, 0, "ltncd5678j0000028");
        click(list, 1);
        Intent models = shadowOf(step2).getNextStartedActivity();
        VehicleModelSelectorActivity selector = Robolectric.buildActivity(VehicleModelSelectorActivity.class, models).setup().get();
        pick(selector, "brandSelector", "丰田");
        pick(selector, "seriesSelector", "云帆");
        pick(selector, "modelSelector", "2018款 2.5L 自动 豪华版");
        // The selector's result fills the model row, and the level id stored later comes from the
        // model picked there.
        shadowOf(step2).receiveResult(models, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        row(list, 2).findViewById(R.id.toggleButton).performClick();
        type(list, 3, "12.8");
        type(list, 4, "6.5");
        row(list, 5).findViewById(R.id.business).performClick();
        ((Spinner) row(list, 6).findViewById(R.id.spinner)).setSelection(2);
        row(list, 7).findViewById(R.id.business).performClick();
        // Picker months start at 0, so month 2 here is stored as month 3 by formatISO8601 below.
        chooseDate(list, 8, 2018, 2, 10);
        click(list, 10);
        Intent describe = shadowOf(step2).getNextStartedActivity();
        assertEquals(VehicleDescriptionEditActivity.class.getName(), describe.getComponent().getClassName());
        // The description editor answers with result code 301.
        shadowOf(step2).receiveResult(describe, 301, new Intent().putExtra("newcontent", "车况精品，原版原漆，按时保养。")
                .putExtra("newindividual", new ArrayList<>()).putExtra("newhighlight", new ArrayList<>()));

        shadowOf(step2).clickMenuItem(R.id.action_next_step);
        Intent step3 = shadowOf(step2).getNextStartedActivity();
        assertEquals(VehicleEditorStep3Activity.class.getName(), step3.getComponent().getClassName());
        assertEquals(rowId, step3.getLongExtra("rowId", -1));
        Vehicle v = stored(rowId);
        // Prices and mileage are typed in units of ten thousand: 12.8 is stored as 128000 and 6.5
        // as 65000.
        assertEquals("LTNCD5678J0000028 L0008 丰田 云帆 2018 true 128000 65000 business silver dark",
                String.join(" ", v.getVin(), v.getSpec().getLevelId(), v.getSpec().getBrand(), v.getSpec().getSeries(),
                        v.getSpec().getYearGroup(), "" + v.getPrice().isQuotedPriceIncludeTransferFee(), "" + v.getPrice().getQuotedPrice(),
                        "" + v.getSummary().getMileage(), v.getSummary().getPurpose(), v.getSummary().getColor(), v.getSummary().getInterior()));
        String registered = DateUtils.formatISO8601(2018, 3, 10);
        assertEquals(registered, v.getVehicleDate().getRegistrationDate());
        // Only the registration was picked; the inspection date was worked out from it by the
        // shared DateUtils rule.
        assertEquals(DateUtils.calculateRegularInspectionDateByRegistration(registered), v.getVehicleDate().getInspectionDate());
        assertEquals("车况精品，原版原漆，按时保养。", v.getDesc().getDetail());
        shadowOf(step2).receiveResult(step3, Activity.RESULT_OK, new Intent());
        assertTrue(step2.isFinishing());
    }

    @Test
    public void vinIsScannedFromACode39FrameOrRecognisedByTheServer() throws Exception {
        newSignedInDealer(app);
        VehicleEditorStep2Activity step2 = open(VehicleEditorStep2Activity.class, draft(app, false, 8, new Vehicle()));
        ListView list = rows(step2);

        // The scanner reads the VIN label (Code 39, often led by an "I") off a camera frame.
        row(list, 0).findViewById(R.id.preActionButton).performClick();
        Intent scan = shadowOf(step2).getNextStartedActivity();
        // Any data source the scanner gives a MediaPlayer gets media info, so the shadowed player
        // can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        VinBarcodeScannerActivity scanner = Robolectric.buildActivity(VinBarcodeScannerActivity.class, scan).setup().get();
        waitUntil(() -> true);
        // The scanner view is the first child of the first child of the content root; the test
        // reaches it to feed frames directly.
        ZBarScannerView view = (ZBarScannerView) ((ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The opened camera supplies the preview size, so the fed frame matches what the scanner
        // expects.
        Camera camera = Camera.open();
        // A barcode that is not a VIN leaves the screen scanning.
        view.onPreviewFrame(frame("VX2024-07", camera.getParameters().getPreviewSize()), camera);
        waitUntil(() -> true);
        assertFalse(scanner.isFinishing());
        view.onPreviewFrame(frame("ILVNAB1234G0000017", camera.getParameters().getPreviewSize()), camera);
        waitUntil(scanner::isFinishing);
        shadowOf(step2).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The label read was 18 characters starting with I; the VIN row gets the 17 characters
        // after that I.
        assertEquals("LVNAB1234G0000017", edit(list, 0).getText().toString());

        // The server's specs for the VIN are offered; the one picked fills the model.
        row(list, 0).findViewById(R.id.actionButton).performClick();
        // The lookup answers asynchronously in a dialog fragment; the test waits until its list
        // shows both specs, then picks the second.
        waitUntil(() -> specs(step2) != null && specs(step2).getCount() == 2);
        specs(step2).performItemClick(null, 1, 1);
        assertTrue(text(list, 1).getText().toString().contains("2016款 1.4L 自动 豪华型"));

        // A VIN that is not 17 characters is not looked up; one the server does not know says so.
        type(list, 0, "LVNAB1234G000001");
        row(list, 0).findViewById(R.id.actionButton).performClick();
        assertEquals(app.getString(R.string.error_msg_invalid_vin), ShadowToast.getTextOfLatestToast());
        type(list, 0, "LZZZZ1234G0000017");
        row(list, 0).findViewById(R.id.actionButton).performClick();
        // A well-formed VIN with no matching model gets a toast after the server answers, hence
        // the wait.
        waitUntil(() -> app.getString(R.string.msg_vin_no_matching_model).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wrongOrMissingValuesAreRefusedAndAnEmptyVinAskedAbout() throws Exception {
        newSignedInDealer(app);
        // The stored draft is expected to hold a quoted price of 85000, which must survive a
        // refused save.
        long rowId = draft(app, true, 8, null);
        VehicleEditorStep2Activity step2 = open(VehicleEditorStep2Activity.class, rowId);
        ListView list = rows(step2);
        type(list, 0, "LVNAB1234G000001");
        type(list, 3, "0");
        type(list, 4, "abc");
        shadowOf(step2).clickMenuItem(R.id.action_next_step);
        // All four errors are shown together after one tap, so validation checks every row and
        // does not stop at the first bad one.
        assertEquals(app.getString(R.string.error_msg_invalid_vin), String.valueOf(edit(list, 0).getError()));
        assertEquals(app.getString(R.string.error_msg_quoted_price), String.valueOf(edit(list, 3).getError()));
        assertEquals(app.getString(R.string.error_msg_mileage), String.valueOf(edit(list, 4).getError()));
        assertEquals(app.getString(R.string.error_inspection_date), String.valueOf(text(list, 9).getError()));
        assertNull(shadowOf(step2).getNextStartedActivity());
        // Nothing is saved while any row is wrong, so the quoted price is still the draft's.
        assertEquals(85000, stored(rowId).getPrice().getQuotedPrice());

        // An empty VIN is allowed only after the dialog asks about it; its negative button is the
        // one that goes on without a VIN.
        type(list, 0, "");
        type(list, 3, "9");
        type(list, 4, "4");
        chooseDate(list, 8, 2019, 4, 1);
        shadowOf(step2).clickMenuItem(R.id.action_next_step);
        assertEquals("确定不填车架号么？填写车架号可直接提升车辆排名！", message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> shadowOf(step2).peekNextStartedActivity() != null);
        assertEquals(VehicleEditorStep3Activity.class.getName(),
                shadowOf(step2).getNextStartedActivity().getComponent().getClassName());
        // 9 ten-thousands is 90000, saved once the dialog lets the step go on.
        assertEquals(90000, stored(rowId).getPrice().getQuotedPrice());
    }

    @Test
    public void datesKeepJanuaryAndTheRegistrationSetsTheInspection() throws Exception {
        newSignedInDealer(app);
        Vehicle vehicle = new Vehicle();
        // DateUtils months start at 1 here, so month 1 is January.
        vehicle.getVehicleDate().setRegistrationDate(DateUtils.formatISO8601(2017, 1, 20));
        ListView list = rows(open(VehicleEditorStep2Activity.class, draft(app, false, 8, vehicle)));

        // A stored January reopens on January, not on the current month.
        click(list, 8);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picker months start at 0, so a stored January shows as month 0.
        assertEquals(2017 + "-" + 0, picker.getDatePicker().getYear() + "-" + picker.getDatePicker().getMonth());
        picker.dismiss();

        // A new registration sets the inspection; cleaning it clears both.
        chooseDate(list, 8, 2012, 0, 5);
        // The picker's month 0 was stored as month 1 of DateUtils.
        String registered = DateUtils.formatISO8601(2012, 1, 5);
        assertEquals(DateUtils.formatToYearMonth(registered), text(list, 8).getText().toString());
        assertEquals(DateUtils.formatToYearMonth(DateUtils.calculateRegularInspectionDateByRegistration(registered)),
                text(list, 9).getText().toString());
        click(list, 8);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> true);
        // Both rows are joined, so an empty result means both are empty.
        assertEquals("", text(list, 8).getText().toString() + text(list, 9).getText());
    }

    // ---------------------------------------------------------------- job 13: step 3, the rest

    @Test
    public void otherInformationIsSavedAndTheEditorCloses() throws Exception {
        newSignedInDealer(app);
        long rowId = draft(app, true, 8, null);
        VehicleEditorStep3Activity step3 = open(VehicleEditorStep3Activity.class, rowId);
        ListView list = rows(step3);
        // Picker month 5 is stored as month 6.
        chooseDate(list, 0, nextYear, 5, 1);
        DateTime now = new DateTime();
        // Joda months start at 1 and picker months at 0, so subtracting 1 picks the current month,
        // which is still allowed.
        chooseDate(list, 1, now.getYear(), now.getMonthOfYear() - 1, 1); // the current month
        type(list, 2, "7.5");
        ((Spinner) row(list, 3).findViewById(R.id.spinner)).setSelection(2);
        type(list, 4, "一手车 无事故");
        // Each tap flips a toggle, so the expected values below are the draft's starting flags
        // inverted for these three rows.
        for (int position : new int[]{5, 6, 11}) {  // maintenance, accident, car tax
            row(list, position).findViewById(R.id.toggleButton).performClick();
        }
        shadowOf(step3).clickMenuItem(R.id.action_next_step);
        assertTrue(step3.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(step3).getResultCode());
        // A completed step 3 records that the dealer has added a vehicle.
        assertTrue(PreferencesUtils.hasAddVehicle(app));
        Vehicle v = stored(rowId);
        assertEquals(DateUtils.formatISO8601(nextYear, 6, 1), v.getVehicleDate().getCommercialInsuranceExpireDate());
        assertEquals(DateUtils.formatISO8601(now.getYear(), now.getMonthOfYear(), 1), v.getVehicleDate().getCompulsoryInsuranceExpireDate());
        // The bid price is typed in ten-thousands, 7.5 giving 75000, and spinner position 2 gives
        // trade times 2.
        assertEquals("75000 2 一手车 无事故 false true false true", String.join(" ", "" + v.getPrice().getBidPrice(),
                "" + v.getSummary().getTradeTimes(), v.getDesc().getBrief(), "" + v.getSummary().isMaintenance(),
                "" + v.getSummary().isAccident(), "" + v.getDocument().isCarTax(), "" + v.getDocument().isPurchaseTax()));

        // A row removed meanwhile: the screen closes too, and stores nothing.
        VehicleEditorStep3Activity gone = open(VehicleEditorStep3Activity.class, rowId + 1000);
        shadowOf(gone).clickMenuItem(R.id.action_next_step);
        assertTrue(gone.isFinishing());
        assertNull(stored(rowId + 1000));
    }

    @Test
    public void aVehicleOnTheServerIsUpdatedThere() throws Exception {
        newSignedInDealer(app);
        Vehicle online = serverVehicle();
        online.getStatus().setDraft(true);
        // The row is a local copy of a server vehicle, so finishing step 3 updates the server
        // instead of leaving a draft.
        long rowId = new ValleNixDBHelper(app).insertVehicle(online);
        VehicleEditorStep3Activity step3 = open(VehicleEditorStep3Activity.class, rowId);
        ListView list = rows(step3);
        type(list, 2, "7.5");
        type(list, 4, "个人一手 准新车");
        shadowOf(step3).clickMenuItem(R.id.action_next_step);
        waitUntil(step3::isFinishing);
        assertEquals(app.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
        // After the server update the local copy is deleted and the server's vehicle is no longer
        // a draft.
        assertNull(stored(rowId));
        Vehicle updated = onServer(online.getId());
        assertEquals("75000 个人一手 准新车 false", updated.getPrice().getBidPrice() + " " + updated.getDesc().getBrief()
                + " " + updated.getStatus().isDraft());
    }

    @Test
    public void pastInsuranceWrongPriceAndLongOrPhoneBriefAreRefused() throws Exception {
        newSignedInDealer(app);
        long rowId = draft(app, true, 8, null);
        VehicleEditorStep3Activity step3 = open(VehicleEditorStep3Activity.class, rowId);
        ListView list = rows(step3);
        // A date in the past is refused at once with a dialog, and the row stays empty.
        chooseDate(list, 0, nextYear - 2, 5, 1);
        assertEquals("选择的时间不能小于当前月份", message());
        assertEquals("", text(list, 0).getText().toString());

        type(list, 2, "abc");
        // Sixteen characters, longer than the brief allows.
        type(list, 4, "一手车无事故原版原漆按时保养全程");
        shadowOf(step3).clickMenuItem(R.id.action_next_step);
        assertEquals(app.getString(R.string.error_msg_invalid_price), String.valueOf(edit(list, 2).getError()));
        assertEquals(app.getString(R.string.error_msg_brief_desc), String.valueOf(edit(list, 4).getError()));

        type(list, 2, "7.5");
        type(list, 4, "急售13912345678");
        shadowOf(step3).clickMenuItem(R.id.action_next_step);
        // A brief holding a phone number is refused by a dialog that repeats the number, and the
        // screen stays open.
        assertEquals("你输入的内容中包含联系方式:13912345678请删除后再继续", message());
        assertFalse(step3.isFinishing());
        // The bid price stays 0: neither refused save wrote the row.
        assertEquals(0, stored(rowId).getPrice().getBidPrice());
    }

    // ---------------------------------------------------------------- helpers

    private static <T extends Activity> T open(Class<T> screen, Long rowId) {
        // With no row id the screen opens with no stored vehicle, as it does for a new vehicle.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (rowId != null) {
            // The cast picks the long overload of putExtra, because the screens read the extra
            // with getLongExtra.
            intent.putExtra("rowId", (long) rowId);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private Vehicle stored(long rowId) {
        // A fresh helper on each call reads what the screen wrote, and gives null for a row that
        // does not exist.
        return new ValleNixDBHelper(app).findVehicleByRowId(rowId);
    }

    private static String message() {
        // Reads the message of the most recent dialog, which must be an AlertDialog.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** A vehicle of the signed-in dealer on the server, with a gallery of 8 uploaded photos. */
    private Vehicle serverVehicle() throws Exception {
        // One upload is enough: all eight gallery photos point at the same returned URL.
        File file = picture(Environment.DIRECTORY_PICTURES, 0);
        Map<String, String> uploaded = TestSupport.call((service, cb) ->
                service.uploadPhoto(new TypedFile("image/jpeg", file), "origin", cb), app);
        Gallery gallery = new Gallery();
        gallery.setPhotos(new ArrayList<Photo>());
        for (int i = 0; i < 8; i++) {
            // The upload answer's result entry holds the stored photo's URL.
            gallery.getPhotos().add(new Photo("photo_" + i, uploaded.get("result")));
        }
        Vehicle vehicle = new Vehicle();
        vehicle.setGalleryId(TestSupport.<Gallery>call((service, cb) -> service.createGallery(gallery, cb), app).getId());
        vehicle.getSpec().setLevelId("L0001");
        // 8.5 is in ten-thousands, as on the editor's price row.
        vehicle.getPrice().setQuotedPriceByTenGrand("8.5");
        return TestSupport.call((service, cb) -> service.createVehicle(vehicle, cb), app);
    }

    private Vehicle onServer(String id) {
        // The vehicle is fetched by id, so tests see the server's copy and not the local row.
        return TestSupport.call((service, cb) -> service.getVehicle(Collections.singletonMap("id", id), cb), app);
    }

    private static Photo photo(GridView grid, int position) {
        return (Photo) grid.getItemAtPosition(position);
    }

    /** Taps the photo and one button of the dialog that opens for it. */
    private static void photoAction(Activity step1, int position, int button) {
        ((GridView) step1.findViewById(R.id.photos_editor)).performItemClick(null, position, position);
        // The dialog opens after the click is handled, so the test waits before taking the latest
        // dialog.
        waitUntil(() -> true);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        waitUntil(() -> true);
    }

    /**
     * The dialog's camera button, then a picture written where the app asked the camera app for
     * it. (Android hands a file:// output of an app of this era to the media scanner, which
     * Robolectric lacks; the provider below answers the scan with the same file.)
     */
    private static String takePhoto(Activity step1) throws Exception {
        // Registering the provider under the media authority lets the app's scan request be
        // answered here.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        step1.findViewById(R.id.addBtn).performClick();
        waitUntil(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.capture_photo_btn).performClick();
        Intent camera = shadowOf(step1).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app named the output file in the capture intent; the test writes a fresh picture to
        // that path, as a camera app would.
        String output = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        assertTrue(picture(Environment.DIRECTORY_DCIM, 0).renameTo(new File(output)));
        // A null result intent, as camera apps give when the output path was set by the caller.
        shadowOf(step1).receiveResult(camera, Activity.RESULT_OK, null);
        return output;
    }

    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            // Answers the scan by handing back a file Uri for the same path it was asked about.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static ListView rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // The list counts as ready only when every row has its own child view, which the tall
        // screen allows; positions and child indexes then agree.
        waitUntil(() -> list.getCount() > 0 && list.getChildCount() == list.getCount());
        return list;
    }

    /** The row as shown now (rows are rebuilt whenever a value changes). */
    private static View row(ListView list, int position) {
        // A pending layout means the rows are about to be rebuilt, so the test waits for it to
        // finish before taking the child view.
        waitUntil(() -> !list.isLayoutRequested() && list.getChildCount() == list.getCount());
        return list.getChildAt(position);
    }

    private static EditText edit(ListView list, int position) {
        return (EditText) row(list, position).findViewById(R.id.editText);
    }

    private static TextView text(ListView list, int position) {
        return (TextView) row(list, position).findViewById(R.id.textView);
    }

    private static void type(ListView list, int position, String text) {
        edit(list, position).setText(text);
    }

    private static void click(ListView list, int position) {
        // The row's current view is passed in, as a real tap would pass it, and the item listener
        // may use it.
        list.performItemClick(row(list, position), position, position);
        waitUntil(() -> true);
    }

    private static void chooseDate(ListView list, int position, int year, int month, int day) {
        click(list, position);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, as in DatePickerDialog itself.
        picker.updateDate(year, month, day);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    /** Taps the named brand, series or model once that level of the selector lists it. */
    private static void pick(Activity selector, String level, String name) {
        // Each level fills its list after the level above is picked, so the name is looked for
        // until it shows up.
        waitUntil(() -> position(selector, level, name) >= 0);
        selectorList(selector, level).performItemClick(null, position(selector, level, name), 0);
        waitUntil(() -> true);
    }

    private static ListView selectorList(Activity selector, String level) {
        Fragment fragment = selector.getFragmentManager().findFragmentByTag(level);
        // Returns null until the level's fragment exists and has a view; position treats null as
        // an empty list.
        return fragment == null || fragment.getView() == null ? null
                : ((StickyListHeadersListView) fragment.getView().findViewById(R.id.stickyHeaderListView)).getWrappedList();
    }

    private static int position(Activity selector, String level, String name) {
        ListView list = selectorList(selector, level);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            VehicleModel m = (VehicleModel) list.getItemAtPosition(i);
            // The level tag's prefix picks the field to compare: brand, series, or for the model
            // level the sale name.
            if (name.equals(level.startsWith("brand") ? m.getBrand() : level.startsWith("series") ? m.getSeries() : m.getSaleName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A camera frame (luminance, landscape as the sensor gives it) holding the Code 39 barcode,
     * its bars along the frame's width. ZBarScannerView turns a portrait frame a quarter before
     * it decodes, and the decoder reads rows and columns. The size is the camera's current
     * preview size, which the scanner picks anew for its view when the preview resumes
     * (320x240 here: the bars need the longer side).
     */
    private static byte[] frame(String contents, Camera.Size size) throws Exception {
        // The bars are encoded as a single row, one module per column across the frame's width.
        BitMatrix bars = new Code39Writer().encode(contents, BarcodeFormat.CODE_39, size.width, 1);
        byte[] frame = new byte[size.width * size.height];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Every row of the frame copies that one row, so the bars run the full height: 0
                // luminance for a bar, 255 for a space.
                frame[x + y * size.width] = (byte) (bars.get(x, 0) ? 0 : 255);
            }
        }
        return frame;
    }

    private static ListView specs(VehicleEditorStep2Activity step2) {
        android.support.v4.app.Fragment dialog = step2.getSupportFragmentManager().findFragmentByTag("vinRecognitionDialog");
        // The VIN recognition dialog's root view is the list of specs offered for the VIN.
        return dialog == null || dialog.getView() == null ? null : (ListView) dialog.getView();
    }
}
