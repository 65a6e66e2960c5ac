/*
 * Checks the launcher: without a session it offers sign-in and registration, and with a stored
 * token it starts HomeActivity and finishes. The first test also prints the backend URL and every
 * visible text in the window, and renders the decor view at 480 by 800 into a PNG. collectTexts
 * and save only observe the screen and take no part in the assertions.
 */
package com.vallenix.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.vallenix.merchant.data.PreferencesUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (job 1): the launcher offers sign-in and registration, or goes home with a stored
 * session. Run alone (see README), it is the app's start: it prints what the launcher shows and
 * saves a picture of it to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOffersSignInAndRegistration() throws Exception {
        // backend() also sets merchant.endpoint, so the activity built next talks to the in-JVM
        // backend.
        System.out.println("backend replacement at " + TestSupport.backend().url());
        ActivityController<LoginOrRegisterSwitcherActivity> controller =
                Robolectric.buildActivity(LoginOrRegisterSwitcherActivity.class).setup();
        LoginOrRegisterSwitcherActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();

        StringBuilder shown = new StringBuilder();
        collectTexts(root, shown);
        System.out.println("The launcher shows:" + shown);
        // The picture is taken before any click, so it shows the launcher as first drawn.
        save(root, new File("target/launcher.png"));

        activity.findViewById(R.id.switcher_login_btn).performClick();
        // The sign-in button must start LoginActivity, read from the shadow's queue of started
        // activities.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second launcher is built for the register button; its click is performed with no
        // assertion on what it starts.
        Robolectric.buildActivity(LoginOrRegisterSwitcherActivity.class).setup().get()
                .findViewById(R.id.switcher_register_btn).performClick();
    }

    @Test
    public void storedSessionGoesHome() {
        // Only the token preference is set, with no sign-in; building the launcher must then start
        // HomeActivity and finish itself.
        PreferencesUtils.setToken(RuntimeEnvironment.getApplication(), "a-token");
        LoginOrRegisterSwitcherActivity activity =
                Robolectric.buildActivity(LoginOrRegisterSwitcherActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is not VISIBLE skips its whole subtree, so texts inside hidden containers
        // are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; each text goes on its own line, after the view's simple class
        // name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  [").append(view.getClass().getSimpleName()).append("] ")
                    .append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // EXACTLY specs force 480 by 800 whatever the layout params say; measure and layout must
        // come before draw, or the views have no size to draw into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ if it is missing, so the stream can be opened on a clean checkout.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved " + file.getAbsolutePath());
    }
}
