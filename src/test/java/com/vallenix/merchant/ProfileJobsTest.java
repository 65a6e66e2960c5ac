/*
 * Robolectric tests that drive the dealer profile screen against the test backend. Before each
 * test, the backend and a freshly signed-in dealer are prepared, then UserInfoActivity is opened
 * and the test waits until its ListView has an adapter. The first test chains several screens by
 * handing each started intent to a real activity and feeding that activity's result back into the
 * profile: gallery chooser, crop, area selector. It then fills the text rows, saves, and checks
 * the toast, the locally stored user and the server's copy. The second test checks that invalid
 * input is flagged per row and keeps the screen open.
 */
package com.vallenix.merchant;

import static com.vallenix.merchant.AccountJobsTest.error;
import static com.vallenix.merchant.AccountJobsTest.open;
import static com.vallenix.merchant.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;
import com.vallenix.merchant.adpaters.ItemsAdapter;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.domain.ui.SelectorItem;
import com.vallenix.merchant.fragments.SelectorFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** Issue 6, job 7: the profile (UserInfoActivity). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Application context shared by the sign-in helpers, the preference reads and the resource
     * strings.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private UserInfoActivity info;
    private ListView list;

    /**
     * The backend is prepared before the dealer is created, so the profile opens signed in; the
     * adapter is set later than onCreate, hence the wait.
     */
    @Before
    public void openProfileOfANewDealer() {
        TestSupport.backend();
        TestSupport.newSignedInDealer(ctx);
        info = open(UserInfoActivity.class, null);
        list = (ListView) info.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
    }

    @Test
    public void profileIsEditedWithAreaAndCroppedAvatarAndSaved() throws Exception {
        // avatar: gallery, then android-crop's screen (answered as the device would), then upload
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "car.jpg");
        // The public pictures directory may not exist in the sandbox; the boolean result of mkdirs
        // is ignored because the directory may already be there.
        photo.getParentFile().mkdirs();
        writeJpeg(photo);
        clickRow("avatar");
        // Tapping the avatar row only records the chooser intent, so the same intent is used to
        // launch a real GalleryChooserActivity with the profile's extras.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        GalleryChooserActivity gallery = open(GalleryChooserActivity.class, pick);
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_chooser_grid);
        // The grid fills asynchronously; the first image is picked once any are listed.
        waitUntil(() -> grid.getCount() > 0);
        grid.performItemClick(null, 0, 0);
        shadowOf(gallery).clickMenuItem(R.id.action_done);
        // The result is delivered against the original request intent, so the profile matches it
        // to its pending request.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop screen is never run: the test writes a JPEG at the output URI the profile asked
        // for and answers RESULT_OK carrying that URI.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(output.getPath()));
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // The row value becomes a backend URL only after the upload ends; String.valueOf turns a
        // null value into "null", which never matches, so the wait simply continues.
        waitUntil(() -> String.valueOf(value("avatar")).startsWith(TestSupport.backend().url()));
        String avatar = value("avatar");

        clickRow("address");
        Intent area = shadowOf(info).getNextStartedActivityForResult().intent;
        AreaSelectorActivity areas = open(AreaSelectorActivity.class, area);
        // Each level is filled only after the previous one is chosen; pickArea waits for the
        // level's fragment before tapping.
        pickArea(areas, "levelOne", "广东省");
        pickArea(areas, "levelTwo", "深圳市");
        pickArea(areas, "levelThree", "南山区");
        shadowOf(info).receiveResult(area, Activity.RESULT_OK, shadowOf(areas).getResultIntent());

        typeRow("name", "张伟");
        ((Spinner) row("gender").findViewById(R.id.spinner)).setSelection(1);
        typeRow("companyName", "伟业车行");
        typeRow("companyAddress", "南山区车城路1号");
        typeRow("publicPhone", "13512345678");
        shadowOf(info).clickMenuItem(R.id.action_done);
        // A successful save finishes the activity, so isFinishing marks the end of the request.
        waitUntil(info::isFinishing);
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        assertEquals(avatar, PreferencesUtils.readUser(ctx).getAvatar());

        // The server copy is read back by the stored user id; all fields are joined into one
        // string so a mismatch shows every field in one failure.
        User saved = TestSupport.call((service, callback) -> service.getUserInfo(
                Collections.singletonMap("id", PreferencesUtils.getUserId(ctx)), callback), ctx);
        assertEquals("张伟 female 13512345678 伟业车行 南山区车城路1号 930201 " + avatar,
                saved.getName() + " " + saved.getGender() + " " + saved.getPublicPhone() + " " + saved.getCompanyName()
                        + " " + saved.getCompanyAddress() + " " + saved.getAddress().getDistrictCode() + " " + saved.getAvatar());
    }

    /**
     * Public phone and area are left empty and the name "Tom" is refused even though it is not
     * empty, while companyName gets no error.
     */
    @Test
    public void saveRefusesAnEmptyPublicPhoneABadNameAndNoArea() {
        typeRow("name", "Tom");
        typeRow("companyName", "伟业车行");
        typeRow("companyAddress", "南山区车城路1号");
        shadowOf(info).clickMenuItem(R.id.action_done);

        assertEquals(ctx.getString(R.string.error_msg_invalid_mobile), rowError("publicPhone"));
        assertEquals(ctx.getString(R.string.error_user_name), rowError("name"));
        // The address row has no EditText, so its error is held on the adapter item.
        assertEquals(ctx.getString(R.string.error_user_area), adapter().getItemForKey("address").getErrorMessage());
        assertNull(rowError("companyName"));
        assertFalse(info.isFinishing());
    }

    private ItemsAdapter adapter() {
        return (ItemsAdapter) list.getAdapter();
    }

    private String value(String key) {
        return adapter().getItemForKey(key).getValue();
    }

    /**
     * Index into the adapter's data list; it is -1 if the key has no item.
     */
    private int position(String key) {
        return adapter().getData().indexOf(adapter().getItemForKey(key));
    }

    /**
     * ListView only has child views for visible rows, so the row is scrolled into view and the
     * main looper idled to lay it out; the child index is position minus first visible position,
     * e.g. position 7 with first visible 5 gives child 2.
     */
    private View row(String key) {
        list.setSelection(position(key));
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position(key) - list.getFirstVisiblePosition());
    }

    private void clickRow(String key) {
        list.performItemClick(row(key), position(key), position(key));
    }

    private void typeRow(String key, String text) {
        ((EditText) row(key).findViewById(R.id.editText)).setText(text);
    }

    private String rowError(String key) {
        // The error text is read through the shared AccountJobsTest helper.
        return error((TextView) row(key).findViewById(R.id.editText));
    }

    /**
     * Finds the level's fragment by tag, waits until its view exists and its items are loaded,
     * taps the first row whose label matches, and fails if none does.
     */
    private static void pickArea(AreaSelectorActivity areas, String level, String label) {
        waitUntil(() -> {
            SelectorFragment f = (SelectorFragment) areas.getFragmentManager().findFragmentByTag(level);
            return f != null && f.getView() != null && !f.getItems().isEmpty();
        });
        SelectorFragment f = (SelectorFragment) areas.getFragmentManager().findFragmentByTag(level);
        ListView levelList = (ListView) f.getView().findViewById(R.id.listView);
        for (int i = 0; i < levelList.getCount(); i++) {
            if (label.equals(((SelectorItem) levelList.getItemAtPosition(i)).getLabel())) {
                levelList.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /**
     * An 800×600 blank bitmap compressed as JPEG at quality 90; try-with-resources closes the
     * stream even if compress throws.
     */
    private static void writeJpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
